// Stand-in for androidx.core's FileProvider, which the registries here do not serve. It gives a
// content:// Uri for a file under the app's files folder (where xml/file_paths points) and opens
// that file for the app that gets the Uri, as a camera app writes a photo through it.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val root = context.filesDir.canonicalFile
            val path = file.canonicalFile.relativeTo(root).path
            require(!path.startsWith("..")) { "$file is not under ${context.filesDir}" }
            return Uri.Builder().scheme("content").authority(authority).path(path).build()
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val root = context.filesDir.canonicalFile
            val file = File(root, uri.path.orEmpty()).canonicalFile
            require(file.path.startsWith(root.path + File.separator)) { "$uri is not under ${context.filesDir}" }
            return file
        }
    }
}

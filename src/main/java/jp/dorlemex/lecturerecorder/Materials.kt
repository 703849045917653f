/*
 * Copies photos and PDFs into Store.materialDir under random UUID file names and records each one
 * as a QUEUED Recording of kind KIND_MATERIAL. addPhoto takes a file the camera has already
 * written to newPhotoFile. addFile checks a content Uri's type, size and free space, then copies
 * it, deleting any partial copy on failure. Both paths end in enqueue, which uses the file's UUID
 * stem as the recording id, calling Store.add first and then UploadWorker.enqueue. safeName turns
 * a display name into a base name that is valid as a file name.
 */
package jp.dorlemex.lecturerecorder

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.File
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

// 写真・PDF を資料として録音と同じアップロード待ち行列に積む。
object Materials {
    val MIME_TYPES = arrayOf("image/*", "application/pdf")

    /**
     * Maps a lower-cased file-name extension to the extension the copy is saved with, so both
     * "jpeg" and "jpg" give "jpg".
     */
    private val EXTENSIONS = mapOf(
        "jpg" to "jpg", "jpeg" to "jpg", "png" to "png", "webp" to "webp",
        "heic" to "heic", "heif" to "heif", "pdf" to "pdf",
    )
    private val MIME_EXTENSIONS = mapOf(
        "image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp",
        "image/heic" to "heic", "image/heif" to "heif", "application/pdf" to "pdf",
    )
    /**
     * 200 shl 20 = 200 × 1,048,576 = 209,715,200 bytes.
     */
    private const val MAX_BYTES = 200L shl 20
    private const val MAX_NAME = 90

    // カメラの書き込み先。Store.materialDir の中に置く。
    fun newPhotoFile(context: Context): File = File(Store.materialDir(context), "${UUID.randomUUID()}.jpg")

    // FileProvider 経由の Uri。
    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    class ImportError(message: String) : Exception(message)

    data class Target(val term: String, val course: String, val no: Int)

    // 撮影日時を名前にして資料として積む。
    fun addPhoto(context: Context, target: Target, file: File) {
        val now = LocalDateTime.now()
        val name = "${now.monthValue}月${now.dayOfMonth}日 " +
            now.format(DateTimeFormatter.ofPattern("HH-mm-ss"))
        enqueue(context, target, file, name)
    }

    // 写真・PDF の外部ファイル取り込み。Uri から資料フォルダへコピーして enqueue する。
    // 失敗時は表示用の日本語メッセージを持つ ImportError を投げる。
    @Throws(ImportError::class)
    fun addFile(context: Context, target: Target, uri: Uri) {
        val resolver = context.contentResolver
        var name: String? = null
        // -1 means the size is unknown, because the provider may omit SIZE or report it as null.
        var declaredSize = -1L
        resolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0)
                if (!cursor.isNull(1)) declaredSize = cursor.getLong(1)
            }
        }
        val displayName = name ?: uri.lastPathSegment.orEmpty()
        // 拡張子はファイル名から、無ければ MIME で推定する。
        val ext = displayName.substringAfterLast('.', "").lowercase()
        // The file name's extension takes priority over the MIME type, so "Scan.PDF" gives "pdf"
        // without asking the resolver. A name with no dot gives an empty ext, and then the MIME
        // type decides.
        val canonical = EXTENSIONS[ext] ?: MIME_EXTENSIONS[resolver.getType(uri)]
            ?: throw ImportError("「$displayName」は写真か PDF ではないので付けられません")
        if (declaredSize > MAX_BYTES) {
            throw ImportError("「$displayName」は大きすぎます（200MB まで）")
        }
        // 余白 100MB を残して先回り拒否。
        if (context.filesDir.usableSpace < maxOf(declaredSize, 0) + (100 shl 20)) {
            throw ImportError("スマホの空き容量が足りません")
        }
        val dest = File(Store.materialDir(context), "${UUID.randomUUID()}.$canonical")
        try {
            var copied = 0L
            resolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        // Counting the bytes actually read catches providers that under-report or
                        // omit the size, and the throw stops the copy midway.
                        copied += read
                        if (copied > MAX_BYTES) {
                            throw ImportError("「$displayName」は大きすぎます（200MB まで）")
                        }
                        output.write(buf, 0, read)
                    }
                    // 閉じる前にディスクへ同期する。
                    output.fd.sync()
                }
            } ?: throw ImportError("「$displayName」を開けませんでした")
        } catch (e: Exception) {
            // Any failure, including I/O errors, removes the partial file. An ImportError keeps
            // its message, and every other exception becomes a generic read error.
            dest.delete()
            throw if (e is ImportError) e else ImportError("「$displayName」を読み込めませんでした")
        }
        // "lecture.notes.pdf" gives "lecture.notes", and a name with no dot stays whole. ".pdf"
        // gives an empty base, which safeName turns into its dated fallback.
        val base = displayName.substringBeforeLast('.').takeIf { displayName.contains('.') } ?: displayName
        enqueue(context, target, dest, safeName(base))
    }

    private fun enqueue(context: Context, target: Target, file: File, baseName: String) {
        Store.add(
            context,
            Recording(
                file.nameWithoutExtension, target.term, target.course, target.no,
                baseName, System.currentTimeMillis(), file.absolutePath, State.QUEUED,
                file.length(),
                kind = KIND_MATERIAL,
            ),
        )
        UploadWorker.enqueue(context, file.nameWithoutExtension)
    }

    // 表示名をファイル名として使えるよう浄化する：NFC 正規化・制御文字と
    // 「\ / : * ? " < > |」を "_" に置換・前後の空白を除去・上限でサロゲート
    // ペアを割らずに詰める・末尾のドットと空白を除去。空かドットだけになったら
    // "資料 M月d日 HH-mm-ss" にする。Windows 予約名（CON/PRN/…）には "_" を前置。
    fun safeName(raw: String): String {
        // Example: "a/b:c. " becomes "a_b_c." after the replace and trim, then "a_b_c" after
        // trimEnd below.
        var name = Normalizer.normalize(raw, Normalizer.Form.NFC)
            .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]"), "_").trim()
        if (name.length > MAX_NAME) {
            name = name.take(MAX_NAME)
            // take can split a surrogate pair at the 90-character cut; dropping the lone high
            // surrogate leaves 89 characters.
            if (name.last().isHighSurrogate()) name = name.dropLast(1)
        }
        name = name.trimEnd('.', ' ')
        if (name.isEmpty() || name.all { it == '.' }) {
            name = "資料 " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("M月d日 HH-mm-ss"))
        }
        // This matches a reserved name with or without an extension, so "nul.txt" becomes
        // "_nul.txt" and "COM1" becomes "_COM1".
        return if (Regex("""^(con|prn|aux|nul|com\d|lpt\d)(\..*)?$""", RegexOption.IGNORE_CASE)
                .matches(name)) "_$name" else name
    }

    // 指定の科目・回の資料の件数。
    fun count(context: Context, target: Target): Int =
        Store.all(context).count {
            // Counts every stored material for this course and number, whatever its upload state.
            it.isMaterial && it.term == target.term &&
                it.course == target.course && it.no == target.no
        }
}

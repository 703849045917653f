package jp.dorlemex.lecturerecorder

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start: MainActivity under Robolectric with the relay stand-in, as a user first opens it,
 * then after entering the token. Prints what the screen shows and writes target/screen.png.
 * Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launch : Host() {
    @Test
    fun start() {
        val activity = launch()
        println("== 初めて開いたとき ==\n" + texts(activity.window.decorView).joinToString("\n"))
        activity.findViewById<View>(R.id.setupBanner).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(TOKEN)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the timetable") { !dialog.isShowing }
        println("== トークンを入れたあと ==\n" + texts(activity.window.decorView).joinToString("\n"))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("画面: target/screen.png")
    }
}

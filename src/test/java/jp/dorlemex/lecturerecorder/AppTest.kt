/*
 * Robolectric tests that drive MainActivity through its buttons and dialogs and check the results
 * in Store, on the relay and in toasts. Helpers inherited from Host, such as launch, choose, idle,
 * waitFor and runStartedService, open the activity, pick a course, run started services and wait
 * for background threads, while relay serves as the relay server. record runs a full
 * start-and-stop cycle and uploaded waits for a record to reach UPLOADED. Each test follows one
 * task: setup, timetable, recording and upload, refused microphone, watchdog, transfers, refused
 * upload, attachments, notes, fixes and updates.
 */
package jp.dorlemex.lecturerecorder

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import relay.Relay

/** Each job of the app, run from MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner::class)
class AppTest : Host() {
    /**
     * 300,000 patterned bytes, enough for a byte-for-byte comparison and larger than the 1000-byte
     * limit in refusedUploadKeepsTheRelaysReason.
     */
    private val audio = ByteArray(300_000) { (it * 31).toByte() }

    /** Records the chosen lecture; the microphone's bytes are written here, as Robolectric's recorder writes none. */
    private fun record(activity: MainActivity): Recording {
        // Granted first so the record button starts the service directly instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.findViewById<View>(R.id.recordButton).performClick()
        val service = runStartedService()
        val recording = checkNotNull(RecorderService.active)
        File(recording.path).writeBytes(audio)
        idle()
        // The recording panel must have replaced home.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.screenHome).visibility)
        assertEquals(recording.course, activity.findViewById<TextView>(R.id.recCourse).text)
        activity.findViewById<View>(R.id.stopButton).performClick()
        // The stop intent is run on the same service instance that started the recording.
        runStartedService(service)
        return recording
    }

    private fun uploaded(id: String): Recording {
        // Uploads run in the background, so this polls until the state changes.
        waitFor("upload of $id") { Store.get(app, id)?.state == State.UPLOADED }
        return Store.get(app, id)!!
    }

    private fun press(root: View, label: String) {
        val views = ArrayList<View>()
        root.findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches substrings regardless of case, so the exact label is picked
        // from the matches.
        views.first { (it as TextView).text == label }.performClick()
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun setupChecksTheTokenThenLoadsTheTimetable() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setupBanner).visibility)
        activity.findViewById<View>(R.id.setupBanner).performClick()
        // The dialog's view is the token field set with setView.
        val field = shadowOf(dialog()).view as EditText
        // An empty field must show a toast and leave the dialog open.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("トークンを入力してください", ShadowToast.getTextOfLatestToast())
        field.setText("wrong")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "トークンが違うか、中継サーバーにつながりません" }
        // Surrounding spaces check that the token is trimmed before it is saved.
        field.setText(" $TOKEN ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the timetable") { !dialog().isShowing }
        assertEquals(TOKEN, Store.token(app))
        assertEquals("2026後期", activity.findViewById<TextView>(R.id.title).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.setupBanner).visibility)
    }

    @Test
    fun timetableShowsWeekdaysCoursesAndLectureNumbers() {
        setUp()
        val activity = launch()
        // The timetable's courses fall on five weekdays, so five tabs are shown.
        assertEquals(5, activity.findViewById<ViewGroup>(R.id.dayTabs).childCount)
        val course = choose(activity)
        val cards = activity.findViewById<ViewGroup>(R.id.courseList)
        assertEquals("1限  09:00–10:30\n線形代数  A101", (cards.getChildAt(0) as TextView).text)
        val estimate = Timetable.load(app)!!.estimatedNo(LocalDate.now())
        val label = activity.findViewById<TextView>(R.id.noLabel)
        assertEquals("第${estimate}回", label.text)
        activity.findViewById<View>(R.id.noPlus).performClick()
        assertEquals("第${estimate + 1}回", label.text)
        // Twenty presses run past 1 and check the lower clamp.
        repeat(20) { activity.findViewById<View>(R.id.noMinus).performClick() }
        assertEquals("第1回", label.text)
        assertEquals(course, activity.findViewById<TextView>(R.id.recCourse).text)
    }

    @Test
    fun recordingReachesTheRelayByteForByte() {
        setUp()
        val activity = launch()
        val course = choose(activity)
        val recording = record(activity)
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.screenHome).visibility)
        assertEquals(null, RecorderService.active)
        val sent = uploaded(recording.id)
        assertEquals(audio.size.toLong(), sent.size)
        // The relay must hold exactly the bytes written as the recording.
        assertTrue(relay.fileOf("2026後期", course, sent.no, sent.fileName).readBytes().contentEquals(audio))
    }

    @Test
    fun refusedMicrophoneIsExplained() {
        setUp()
        val activity = launch()
        choose(activity)
        activity.findViewById<View>(R.id.recordButton).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // The denial is delivered straight to the activity as the system would.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val warning = activity.findViewById<TextView>(R.id.recWarning)
        assertEquals(View.VISIBLE, warning.visibility)
        assertEquals("マイクの使用が許可されていないので録音できません", warning.text)
        // No service may start after a refusal.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun watchdogRequeuesAHungRecordingAndTellsTheUser() {
        setUp()
        // Leaves a RECORDING entry with audio behind, as a hung recording would.
        val file = File(Store.audioDir(app), "hung.aac").apply { writeBytes(audio) }
        Store.add(app, Recording("hung", "2026後期", "統計学", 2, "録音", System.currentTimeMillis(), file.path, State.RECORDING))
        // The worker is run synchronously.
        val result = WatchdogWorker(app, WorkerParameters(Data.Builder().build(), 0)).doWork()
        assertTrue(result is Worker.Result.Success)
        uploaded("hung")
        // The alert is looked up by notification id 20.
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(20)
        assertEquals("録音が止まっていました", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun transfersShowDeliveryAndDelete() {
        setUp()
        val activity = launch()
        choose(activity)
        val recording = uploaded(record(activity).id)
        activity.findViewById<View>(R.id.openTransfers).performClick()
        val list = activity.findViewById<ViewGroup>(R.id.transferList)
        waitFor("the list") { texts(list).any { "送信済み" in it } }
        // Takes the upload off the relay, after which the test expects the relay to report the
        // record as delivered.
        assertEquals(1, relay.take().size)
        activity.findViewById<View>(R.id.closeTransfers).performClick()
        // Reopening runs the delivery check again, since only openTransfers asks the relay.
        activity.findViewById<View>(R.id.openTransfers).performClick()
        waitFor("delivery") { texts(list).any { "PC に届いた" in it } }
        assertTrue(Store.get(app, recording.id)!!.deliveredAt > 0)
        press(list, "削除")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // After deletion the list must be empty and the audio file gone.
        assertEquals(0, list.childCount)
        assertFalse(File(recording.path).exists())
    }

    @Test
    fun refusedUploadKeepsTheRelaysReason() {
        relay.stop()
        // The relay is restarted with a 1000-byte limit so the 300,000-byte recording is refused.
        relay = Relay(relayRoot, TOKEN, File("stubs/relay/timetable.json"), maxBytes = 1000)
        setUp()
        val activity = launch()
        choose(activity)
        val id = record(activity).id
        val reason = "送れません（ファイルが大きすぎます）。授業名やファイル名を確認してください"
        waitFor("the refusal") { Store.errors[id] == reason }
        activity.findViewById<View>(R.id.openTransfers).performClick()
        assertTrue(texts(activity.findViewById(R.id.transferList)).contains(reason))
    }

    @Test
    fun pickedPdfBecomesAMaterialOfTheChosenLecture() {
        setUp()
        val activity = launch()
        val course = choose(activity)
        val pdf = File(app.cacheDir, "配布資料.pdf").apply { writeText("%PDF-1.4") }
        activity.findViewById<View>(R.id.homeAttachFile).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The picker result is delivered directly with a file URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        val material = Store.all(app).single { it.isMaterial }
        assertEquals(course, material.course)
        assertEquals("$course 第${material.no}回の資料：1 件", ShadowToast.getTextOfLatestToast())
        uploaded(material.id)
        assertEquals("%PDF-1.4", relay.fileOf("2026後期", course, material.no, "配布資料.pdf").readText())
    }

    @Test
    fun refusedFileTypeIsExplained() {
        setUp()
        val activity = launch()
        choose(activity)
        // A text file, which the import must refuse without adding a record.
        val text = File(app.cacheDir, "memo.txt").apply { writeText("x") }
        activity.findViewById<View>(R.id.homeAttachFile).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(text)))
        assertEquals("「memo.txt」は写真か PDF ではないので付けられません", ShadowToast.getTextOfLatestToast())
        assertTrue(Store.all(app).isEmpty())
    }

    @Test
    fun photoAndMemoGoToTheLectureBeingRecorded() {
        setUp()
        val activity = launch()
        choose(activity)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.findViewById<View>(R.id.recordButton).performClick()
        val service = runStartedService()
        val recording = checkNotNull(RecorderService.active)
        idle()
        activity.findViewById<View>(R.id.recAttachPhoto).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes three bytes into the camera's output URI, which the photo's recorded size then
        // matches.
        app.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(-1, -40, -1)) }
        // The camera result carries no data; the activity relies on its saved photo target.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        val photo = Store.all(app).single { it.isMaterial }
        assertEquals(recording.course to recording.no, photo.course to photo.no)
        assertEquals(3L, photo.size)
        activity.findViewById<View>(R.id.recAttachNote).performClick()
        (shadowOf(dialog()).view as EditText).setText("板書は後半")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("板書は後半", Store.get(app, recording.id)!!.note)
        assertEquals("${recording.course} 第${recording.no}回の資料：1 件", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.stopButton).performClick()
        // Stops the recording so the service ends.
        runStartedService(service)
    }

    /** Opens the fix dialog of the first transfer row and moves it to 統計学 第3回. */
    private fun fixToStatistics(activity: MainActivity) {
        activity.findViewById<View>(R.id.openTransfers).performClick()
        press(activity.findViewById(R.id.transferList), "手直し")
        val form = shadowOf(dialog()).view as ViewGroup
        val courses = form.getChildAt(0) as Spinner
        // Selects 統計学 by name, whatever its position in the list.
        courses.setSelection((0 until courses.count).first { courses.getItemAtPosition(it) == "統計学" })
        (form.getChildAt(1) as EditText).setText("3")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun fixMovesTheLectureOnTheRelayAndTheNumbering() {
        setUp()
        val activity = launch()
        val course = choose(activity)
        val before = uploaded(record(activity).id)
        fixToStatistics(activity)
        // Waits for the file to appear at the relay's new location.
        waitFor("the move") { relay.fileOf("2026後期", "統計学", 3, before.fileName).exists() }
        val after = uploaded(before.id)
        assertEquals("統計学" to 3, after.course to after.no)
        assertEquals(before.place, after.fixedFrom)
        val today = LocalDate.now()
        // The new course now suggests 3, while the old course falls back to the estimate passed
        // in, 9.
        assertEquals(3, Store.suggestedNo(app, "2026後期", "統計学", today, 9))
        assertEquals(9, Store.suggestedNo(app, "2026後期", course, today, 9))
    }

    @Test
    fun refusedMoveLeavesAWarning() {
        setUp()
        val activity = launch()
        choose(activity)
        val before = uploaded(record(activity).id)
        // A different file at the destination makes the move fail.
        relay.fileOf("2026後期", "統計学", 3, before.fileName).apply { parentFile!!.mkdirs(); writeText("other") }
        fixToStatistics(activity)
        waitFor("the refusal") { Store.get(app, before.id)!!.noteWarn }
        val after = uploaded(before.id)
        // The record keeps its course and number, and its note carries the warning.
        assertEquals(before.course to before.no, after.course to after.no)
        assertEquals("統計学 第3回 に直せませんでした（移動先に同じ名前のファイルがあります）", after.note)
    }

    private fun offerUpdate(installsAllowed: Boolean) {
        File(relayRoot, "apps").mkdirs()
        File(relayRoot, "apps/lecturerecorder.json").writeText(
            """{"versionCode":2,"versionName":"1.1","apkUrl":"https://files.updates.example/apps/lr-2.apk"}""")
        File(relayRoot, "apps/lr-2.apk").writeBytes(audio)
        // Resets AppUpdater's private static started field to false by reflection before
        // launching, so each update test starts from the same state.
        AppUpdater::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        // Whether installs are allowed decides which path the updater takes.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(installsAllowed)
        launch()
    }

    @Test
    fun updateAsksToAllowInstalls() {
        offerUpdate(false)
        waitFor("the dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Without permission to install, the updater asks with a dialog.
        assertEquals("新しい版 1.1 があります", shadowOf(dialog()).title)
    }

    @Test
    fun updateIsWrittenIntoAnInstallSession() {
        offerUpdate(true)
        // Robolectric's session refuses a commit while the APK is still being written, and then reports success.
        waitFor("the committed session") {
            shadowOf(app).broadcastIntents.any { it.action == "${app.packageName}.APP_UPDATE_STATUS" }
        }
    }
}

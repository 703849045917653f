/*
 * Runs the app's single screen, switching between a home view of the timetable, a recording panel
 * and a transfer list by changing visibility. The timetable loaded at creation, or fetched after
 * the token dialog, sets the day, the suggested course and the lecture number. Home buttons act on
 * that choice, while buttons on the recording panel act on RecorderService.active, which a
 * one-second tick polls while the activity is resumed. Attachments, notes, deletions and fixes
 * write through Store and hand uploads to UploadWorker. Network checks run on plain threads and
 * return to the UI thread through runOnUiThread before touching views.
 */
package jp.dorlemex.lecturerecorder

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.LocalDate
import java.time.LocalTime

// 画面は 1 枚。ホーム・録音・送信状況を切り替えて使う。
class MainActivity : Activity() {
    /**
     * Views are looked up lazily, so each one resolves on first use, after setContentView in
     * onCreate; reading one earlier would find nothing.
     */
    private val title: TextView by lazy { findViewById(R.id.title) }
    private val setupBanner: TextView by lazy { findViewById(R.id.setupBanner) }
    private val screenHome: View by lazy { findViewById(R.id.screenHome) }
    private val numberRow: View by lazy { findViewById(R.id.numberRow) }
    private val noLabel: TextView by lazy { findViewById(R.id.noLabel) }
    private val dayTabs: LinearLayout by lazy { findViewById(R.id.dayTabs) }
    private val courseList: LinearLayout by lazy { findViewById(R.id.courseList) }
    private val homeAttachRow: View by lazy { findViewById(R.id.homeAttachRow) }
    private val screenRecording: View by lazy { findViewById(R.id.screenRecording) }
    private val recCourse: TextView by lazy { findViewById(R.id.recCourse) }
    private val recNo: TextView by lazy { findViewById(R.id.recNo) }
    private val recTime: TextView by lazy { findViewById(R.id.recTime) }
    private val recLevel: ProgressBar by lazy { findViewById(R.id.recLevel) }
    private val recWarning: TextView by lazy { findViewById(R.id.recWarning) }
    private val recordButton: Button by lazy { findViewById(R.id.recordButton) }
    private val stopButton: View by lazy { findViewById(R.id.stopButton) }
    private val recAttachRow: View by lazy { findViewById(R.id.recAttachRow) }
    private val screenTransfers: View by lazy { findViewById(R.id.screenTransfers) }
    private val transferList: LinearLayout by lazy { findViewById(R.id.transferList) }

    /**
     * Starts as the EMPTY sentinel, and drawHome compares with it by identity (===) to decide
     * whether the setup banner shows.
     */
    private var timetable = Timetable.EMPTY
    /**
     * Weekday as LocalDate.dayOfWeek.value, 1 for Monday to 7 for Sunday; it marks the selected
     * tab and selects the courses listed.
     */
    private var day = 1
    private var chosen: Course? = null
    /**
     * Lecture number for the chosen course, kept within 1..99 by the plus and minus buttons.
     */
    private var no = 1
    /**
     * Set locally when the microphone is refused; drawRecording shows it in preference to
     * RecorderService.error.
     */
    private var warning: String? = null
    private var transfersOpen = false
    /**
     * Target and file of a pending camera request, held here because the camera result carries
     * neither; onActivityResult reads and clears it.
     */
    private var photo: Pair<Materials.Target, File>? = null
    /**
     * Target of a pending file-picker request; unlike photo it is not cleared after the result.
     */
    private var fileTarget: Materials.Target? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Redraws every second so the elapsed time and level bar move and the screens switch when the
     * service starts or stops; it reposts itself until onPause removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            drawRecording()
            if (transfersOpen) drawTransfers()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Store.cleanup(this)
        // With no saved timetable, EMPTY is used, which keeps the setup banner visible.
        useTimetable(Timetable.load(this) ?: Timetable.EMPTY)

        setupBanner.setOnClickListener { openSetup() }
        findViewById<View>(R.id.openSetup).setOnClickListener { openSetup() }
        // Clamped at both ends: minus at 1 stays 1, plus at 99 stays 99.
        findViewById<View>(R.id.noMinus).setOnClickListener { no = (no - 1).coerceAtLeast(1); drawHome() }
        findViewById<View>(R.id.noPlus).setOnClickListener { no = (no + 1).coerceAtMost(99); drawHome() }
        findViewById<View>(R.id.homeAttachPhoto).setOnClickListener { takePhoto(homeTarget()) }
        findViewById<View>(R.id.homeAttachNote).setOnClickListener { writeNote(homeTarget()) }
        findViewById<View>(R.id.homeAttachFile).setOnClickListener { pickFile(homeTarget()) }
        findViewById<View>(R.id.recAttachPhoto).setOnClickListener { takePhoto(recordingTarget()) }
        findViewById<View>(R.id.recAttachNote).setOnClickListener { writeNote(recordingTarget()) }
        findViewById<View>(R.id.recAttachFile).setOnClickListener { pickFile(recordingTarget()) }
        recordButton.setOnClickListener { startRecording() }
        // Stopping goes through the service so that the service itself finishes the file and
        // queues the upload.
        stopButton.setOnClickListener { RecorderService.stop(this) }
        findViewById<View>(R.id.openTransfers).setOnClickListener { openTransfers() }
        // Closing goes through drawHome, whose call to drawRecording recomputes which screen is
        // shown.
        findViewById<View>(R.id.closeTransfers).setOnClickListener { transfersOpen = false; drawHome() }
        drawHome()
        AppUpdater.check(this, "lecturerecorder")
    }

    override fun onResume() {
        super.onResume()
        // Posted at once rather than delayed, so the screen is current as soon as the activity
        // returns.
        handler.post(tick)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(tick)
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    // ---- ホーム --------------------------------------------------------------

    private fun useTimetable(table: Timetable) {
        // Resets the day to today and asks the timetable for the course matching the current date
        // and time; when there is none, chosen becomes null and no keeps its previous value.
        timetable = table
        val today = LocalDate.now()
        day = today.dayOfWeek.value
        chosen = timetable.suggest(today, LocalTime.now())
        chosen?.let { no = suggestedNo(it) }
    }

    private fun suggestedNo(course: Course): Int {
        val today = LocalDate.now()
        // The timetable's estimate of today's lecture number goes in as a default; Store decides
        // from what it has remembered for this term and course.
        return Store.suggestedNo(this, timetable.term, course.name, today, timetable.estimatedNo(today))
    }

    private fun drawHome() {
        // A blank term falls back to the app name.
        title.text = timetable.term.ifEmpty { getString(R.string.app_name) }
        // Shown while either the token or the timetable is missing.
        setupBanner.visibility =
            if (Store.token(this).isEmpty() || timetable === Timetable.EMPTY) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when a
        // course is chosen.
        numberRow.visibility = if (chosen != null) View.VISIBLE else View.INVISIBLE
        homeAttachRow.visibility = numberRow.visibility
        noLabel.text = "第${no}回"

        val today = LocalDate.now()
        dayTabs.removeAllViews()
        // Only weekdays with courses get a tab, in Monday-to-Sunday order; d selects the
        // character, e.g. d = 3 takes index 2, "水".
        for (d in (1..7).filter { timetable.onDay(it).isNotEmpty() }) {
            dayTabs.addView(TextView(this).apply {
                text = "月火水木金土日"[d - 1].toString()
                setPadding(32, 16, 32, 16)
                setTextColor(getColor(if (d == day) R.color.surface else R.color.text))
                setBackgroundResource(if (d == day) R.drawable.bg_mic else R.drawable.bg_outline)
                setOnClickListener { day = d; drawHome() }
            })
        }
        courseList.removeAllViews()
        // A day without courses, such as today having no tab, leaves the list empty.
        for (course in timetable.onDay(day)) {
            // Cancelled courses stay selectable; they are only greyed and tagged.
            val cancelled = timetable.isCancelled(course, today)
            courseList.addView(TextView(this).apply {
                text = "${course.slot}限  ${course.start}–${course.end}" + (if (cancelled) "  休講" else "") +
                    "\n${course.name}  ${course.room}"
                setPadding(24, 24, 24, 24)
                setTextColor(getColor(if (cancelled) R.color.sub else R.color.text))
                setBackgroundResource(if (course == chosen) R.drawable.bg_button else R.drawable.bg_card)
                // Choosing a course re-suggests the number, discarding earlier plus and minus
                // presses.
                setOnClickListener { chosen = course; no = suggestedNo(course); drawHome() }
            })
        }
        // Called last so the recording panel's course and number follow the choice just drawn.
        drawRecording()
    }

    // ---- 設定 ----------------------------------------------------------------

    private fun openSetup() {
        val field = EditText(this).apply {
            hint = "中継サーバーのトークン"
            setText(Store.token(this@MainActivity))
        }
        // The positive button is given a null listener here and its own click listener after
        // show(), so a click does not close the dialog; it stays open for an empty or refused
        // token.
        val dialog = AlertDialog.Builder(this)
            .setTitle("転送の設定")
            .setView(field)
            .setPositiveButton("保存", null)
            .setNegativeButton("やめる", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val token = field.text.toString().trim()
            if (token.isEmpty()) return@setOnClickListener toast("トークンを入力してください")
            // The token check and timetable fetch go over the network, so they run off the main
            // thread.
            Thread {
                val ok = UploadWorker.checkToken(token)
                val table = if (ok) {
                    // The token is saved only after it passes the check; if the fetch then fails,
                    // the dialog still closes and the old timetable stays.
                    Store.setToken(this, token)
                    Timetable.fetch(this, token)
                } else null
                runOnUiThread {
                    if (!ok) return@runOnUiThread toast("トークンが違うか、中継サーバーにつながりません")
                    dialog.dismiss()
                    if (table != null) useTimetable(table) else toast("時間割を取得できませんでした")
                    // Redrawn even when the fetch failed, so the banner reflects the newly saved
                    // token.
                    drawHome()
                }
            }.start()
        }
    }

    // ---- 録音 ----------------------------------------------------------------

    private fun startRecording() {
        val course = chosen ?: return toast("録音する授業を選んでください")
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Notification permission is asked together with the microphone, but the result
            // handler reads only the first entry, which is the microphone's.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), REQUEST_AUDIO)
            return
        }
        // Both messages are cleared so an old failure does not linger; the service sets error
        // again if this start fails.
        warning = null
        RecorderService.error = null
        RecorderService.start(this, timetable.term, course.name, no)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_AUDIO) return
        // On a grant, startRecording runs again and now passes the permission check.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startRecording()
        else warning = "マイクの使用が許可されていないので録音できません"
        drawRecording()
    }

    private fun drawRecording() {
        val record = RecorderService.active
        // Home shows only when idle with transfers closed, while the recording panel shows
        // whenever transfers are closed, so when idle both appear and the panel holds just the
        // record button.
        screenHome.visibility = if (record == null && !transfersOpen) View.VISIBLE else View.GONE
        screenRecording.visibility = if (transfersOpen) View.GONE else View.VISIBLE
        screenTransfers.visibility = if (transfersOpen) View.VISIBLE else View.GONE
        recCourse.text = record?.course ?: chosen?.name ?: "授業を選んでください"
        recNo.text = "第${record?.no ?: no}回"
        // Elapsed whole seconds since the recording began; e.g. 3725 is shown as 1:02:05.
        val seconds = record?.let { (System.currentTimeMillis() - it.startedAt) / 1000 } ?: 0
        recTime.text = if (record == null) "" else "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        recLevel.progress = RecorderService.level()
        val why = warning ?: RecorderService.error
        recWarning.text = why
        recWarning.visibility = if (why == null) View.GONE else View.VISIBLE
        recordButton.setBackgroundResource(if (record != null) R.drawable.bg_mic_active else R.drawable.bg_mic)
        recordButton.text = if (record != null) "録音中" else "録音"
        // Disabled while recording, so a second start cannot be sent from this screen.
        recordButton.isEnabled = record == null
        for (v in listOf(recTime, recLevel, stopButton, recAttachRow)) {
            v.visibility = if (record != null) View.VISIBLE else View.GONE
        }
    }

    // ---- 資料 ----------------------------------------------------------------

    private fun homeTarget() = chosen?.let { Materials.Target(timetable.term, it.name, no) }

    /**
     * Uses the term, course and number stored with the running recording, not the current home
     * choice.
     */
    private fun recordingTarget() = RecorderService.active?.let { Materials.Target(it.term, it.course, it.no) }

    private fun takePhoto(target: Materials.Target?) {
        target ?: return toast("授業を選んでください")
        // The file exists before the camera runs; onActivityResult deletes it if the capture is
        // cancelled.
        val file = Materials.newPhotoFile(this)
        photo = target to file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, Materials.uriFor(this, file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(intent, REQUEST_PHOTO)
        } catch (_: ActivityNotFoundException) {
            toast("カメラのアプリが見つかりません")
        }
    }

    private fun pickFile(target: Materials.Target?) {
        // fileTarget changes only for a non-null target; a null target returns at the toast.
        fileTarget = target ?: return toast("授業を選んでください")
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, Materials.MIME_TYPES)
        startActivityForResult(intent, REQUEST_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PHOTO) {
            // Without a pending photo, for example when the activity's fields were reset
            // meanwhile, the result is ignored.
            val (target, file) = photo ?: return
            photo = null
            // A cancelled capture or a missing file ends here, and the empty or partial file is
            // deleted.
            if (resultCode != RESULT_OK || !file.exists()) {
                file.delete()
                return
            }
            Materials.addPhoto(this, target, file)
            showCount(target)
        } else if (requestCode == REQUEST_FILE) {
            val target = fileTarget ?: return
            // Any result other than OK, or one without a URI, is dropped.
            val uri = data?.data?.takeIf { resultCode == RESULT_OK } ?: return
            try {
                Materials.addFile(this, target, uri)
                showCount(target)
            } catch (e: Materials.ImportError) {
                // The import error's message is shown as is, e.g. when a file is neither a photo
                // nor a PDF.
                toast(e.message.orEmpty())
            }
        }
    }

    private fun writeNote(target: Materials.Target?) {
        target ?: return toast("授業を選んでください")
        // The note goes on the newest non-material record with the same term, course and number,
        // whatever its date; with none, there is nothing to attach it to.
        val record = Store.all(this)
            .filter { !it.isMaterial && it.term == target.term && it.course == target.course && it.no == target.no }
            .maxByOrNull { it.startedAt } ?: return toast("この回の録音がまだないので、メモを付けられません")
        val field = EditText(this).apply { setText(record.note) }
        AlertDialog.Builder(this)
            .setTitle("${target.course} 第${target.no}回のメモ")
            .setView(field)
            .setPositiveButton("保存") { _, _ ->
                Store.update(this, record.id) { it.copy(note = field.text.toString(), noteWarn = false) }
                showCount(target)
            }
            .setNegativeButton("やめる", null)
            .show()
    }

    private fun showCount(target: Materials.Target) =
        toast("${target.course} 第${target.no}回の資料：${Materials.count(this, target)} 件")

    // ---- 送信状況 -------------------------------------------------------------

    private fun openTransfers() {
        // Set before drawRecording so that call hides home and the recording panel.
        transfersOpen = true
        drawRecording()
        drawTransfers()
        val token = Store.token(this)
        Thread {
            // Each UPLOADED record is checked on the relay; those it reports as delivered become
            // DELIVERED with the time found.
            for (r in Store.all(this).filter { it.state == State.UPLOADED }) {
                if (UploadWorker.remoteState(r.id, token) == "delivered") {
                    Store.update(this, r.id) { it.copy(state = State.DELIVERED, deliveredAt = System.currentTimeMillis()) }
                }
            }
            // The list is redrawn only if it is still open when the checks finish.
            runOnUiThread { if (transfersOpen) drawTransfers() }
        }.start()
    }

    private fun drawTransfers() {
        // Rebuilt from scratch each call, which happens every second through the tick while the
        // list is open.
        transferList.removeAllViews()
        for (r in Store.all(this)) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 16, 24, 16)
                setBackgroundResource(R.drawable.bg_card)
            }
            // When an entry exists for a queued record, its percentage is shown instead of the
            // waiting label.
            val progress = Store.progress[r.id]
            val state = when (r.state) {
                State.RECORDING -> "録音中"
                State.QUEUED -> if (progress != null) "送信中 $progress%" else "送信待ち"
                State.UPLOADED -> "送信済み（PC の受け取り待ち）"
                State.DELIVERED -> "PC に届いた"
            }
            row.addView(line("${r.fileName}\n${r.place}  $state", R.color.text))
            Store.errors[r.id]?.let { row.addView(line(it, R.color.warn)) }
            if (r.note.isNotEmpty()) row.addView(line(r.note, if (r.noteWarn) R.color.warn else R.color.sub))
            if (r.fixedFrom.isNotEmpty()) row.addView(line("${r.fixedFrom} から手直し", R.color.sub))
            // A record still recording gets no actions, and resend is offered only for queued
            // ones.
            if (r.state != State.RECORDING) {
                val actions = LinearLayout(this)
                if (r.state == State.QUEUED) actions.addView(action("再送") { UploadWorker.resend(this, r.id) })
                actions.addView(action("手直し") { openFix(r) })
                actions.addView(action("削除") { confirmRemove(r) })
                row.addView(actions)
            }
            transferList.addView(row)
        }
    }

    private fun line(text: String, color: Int) = TextView(this).apply {
        this.text = text
        setTextColor(getColor(color))
    }

    private fun action(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setTextColor(getColor(R.color.accent))
        setBackgroundResource(R.drawable.bg_button)
        setOnClickListener { onClick() }
    }

    private fun confirmRemove(r: Recording) {
        AlertDialog.Builder(this)
            .setMessage("「${r.fileName}」を削除しますか？")
            .setPositiveButton("削除") { _, _ ->
                UploadWorker.cancel(this, r.id)
                Store.remove(this, r.id)
                File(r.path).delete()
                drawTransfers()
            }
            .setNegativeButton("やめる", null)
            .show()
    }

    // ---- 手直し ---------------------------------------------------------------

    private fun openFix(r: Recording) {
        // Course names come from the timetable without duplicates; with none, the record's own
        // course is the only option.
        val names = timetable.courses.map { it.name }.distinct().ifEmpty { listOf(r.course) }
        val courses = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, names)
            // A course missing from the list gives indexOf -1, which selects the first name.
            setSelection(names.indexOf(r.course).coerceAtLeast(0))
        }
        val number = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(r.no.toString())
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(courses)
            addView(number)
        }
        AlertDialog.Builder(this)
            .setTitle("${r.place} を手直し")
            .setView(form)
            .setPositiveButton("直す") { _, _ ->
                val newNo = number.text.toString().toIntOrNull()
                // Accepts the same 1..99 range as the number buttons; other input shows a toast
                // and the dialog closes without a change.
                if (newNo == null || newNo !in 1..99) return@setPositiveButton toast("回は 1〜99 で入れてください")
                fix(r, courses.selectedItem as String, newNo)
                drawTransfers()
            }
            .setNegativeButton("やめる", null)
            .show()
    }

    /** 同じ授業回（期・科目・回・日付が同じ）の記録をまとめて別の科目・回へ移す。 */
    private fun fix(r: Recording, course: String, newNo: Int) {
        // Choosing the same course and number changes nothing.
        if (course == r.course && newNo == r.no) return
        // Collects every record of this lecture, the record itself included, matched by term,
        // course, number and date, so audio and materials move together.
        val lecture = Store.all(this).filter {
            it.term == r.term && it.course == r.course && it.no == r.no && it.date == r.date
        }
        // Given the records as they were before the move.
        Store.followFix(this, lecture, course, newNo)
        for (old in lecture) {
            // Records already on the relay go back to QUEUED and are resent so the relay follows
            // the move; others keep their state.
            val onRelay = old.state == State.UPLOADED || old.state == State.DELIVERED
            Store.update(this, old.id) {
                // fixedFrom keeps the old place, which the transfer list shows as the origin of
                // the fix.
                it.copy(course = course, no = newNo, fixedFrom = old.place, state = if (onRelay) State.QUEUED else it.state)
            }
            if (onRelay) UploadWorker.resend(this, old.id)
        }
    }

    companion object {
        /**
         * Request codes that tell permission, camera and picker results apart.
         */
        private const val REQUEST_AUDIO = 1
        private const val REQUEST_PHOTO = 2
        private const val REQUEST_FILE = 3
    }
}

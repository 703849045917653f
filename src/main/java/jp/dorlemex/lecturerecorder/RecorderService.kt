/*
 * Records the microphone to a file as a foreground service, driven by intents from the companion's
 * start and stop helpers. Starting posts an ongoing notification and configures MediaRecorder;
 * only after recording has begun does it add a RECORDING entry to Store and publish it as active,
 * while a failed start leaves a message in error. Stopping finishes the recorder, marks the entry
 * QUEUED with its file size and enqueues the upload. The activity reads active, error and level()
 * from the companion, shared state marked volatile.
 */
package jp.dorlemex.lecturerecorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.IBinder
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

// 録音サービス。前面サービス（マイク）として AAC (ADTS) を Store.audioDir/<id>.aac に録る。
class RecorderService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is handled even when nothing is active; the service then just leaves the foreground
        // and ends.
        if (intent?.action == ACTION_STOP) {
            stop()
        } else if (active == null && intent != null) {
            start(intent.getStringExtra(EXTRA_TERM).orEmpty(), intent.getStringExtra(EXTRA_COURSE).orEmpty(),
                intent.getIntExtra(EXTRA_NO, 1))
        }
        // NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY
    }

    private fun start(term: String, course: String, no: Int) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "録音中", NotificationManager.IMPORTANCE_LOW))
        // Tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("録音中")
            .setContentText("$course 第${no}回")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Entered before the recorder is set up, so the foreground promise of
        // startForegroundService is kept even if the microphone fails.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)

        // The random id is both the record's id and the audio file's name.
        val id = UUID.randomUUID().toString()
        val file = File(Store.audioDir(this), "$id.aac")
        val mic = MediaRecorder(this)
        try {
            mic.setAudioSource(MediaRecorder.AudioSource.MIC)
            mic.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            mic.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // At 64,000 bits per second, audio grows by about 8,000 bytes per second, roughly 28.8
            // MB per hour.
            mic.setAudioSamplingRate(44_100)
            mic.setAudioEncodingBitRate(64_000)
            mic.setOutputFile(file.absolutePath)
            mic.prepare()
            mic.start()
        } catch (e: Exception) {
            mic.release()
            file.delete()
            error = "録音を始められませんでした（${e.message ?: e.javaClass.simpleName}）"
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        val now = LocalDateTime.now()
        val record = Recording(
            id, term, course, no,
            "録音 " + now.format(DateTimeFormatter.ofPattern("M月d日 HH-mm")),
            System.currentTimeMillis(), file.absolutePath, State.RECORDING,
        )
        Store.add(this, record)
        // Remembers the number used for this course today, for later suggestions.
        Store.rememberNo(this, term, course, no, LocalDate.now())
        // Starts WatchdogWorker, which can re-queue a recording left in RECORDING.
        WatchdogWorker.start(this)
        // Published last, so active becomes visible only once the recorder is running and the
        // entry stored.
        recorder = mic
        error = null
        active = record
    }

    private fun stop() {
        val record = active
        if (record != null) {
            // MediaRecorder.stop can throw, e.g. when no audio was captured; runCatching makes
            // sure release still runs.
            recorder?.let { runCatching { it.stop() }; it.release() }
            recorder = null
            // The size is read after the recorder has closed the file.
            Store.update(this, record.id) { it.copy(state = State.QUEUED, size = File(it.path).length()) }
            UploadWorker.enqueue(this, record.id)
            active = null
        }
        // Always leaves the foreground and ends the service, whether or not a recording was
        // active.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        const val ACTION_STOP = "jp.dorlemex.lecturerecorder.STOP"
        private const val EXTRA_TERM = "term"
        private const val EXTRA_COURSE = "course"
        private const val EXTRA_NO = "no"
        private const val CHANNEL = "recording"
        private const val NOTIFICATION_ID = 10

        /** 録音中の記録。録音していなければ null。 */
        @Volatile
        var active: Recording? = null
            /**
             * Only the service writes it; others read.
             */
            private set

        /** 録音を始められなかった理由。 */
        @Volatile
        var error: String? = null

        @Volatile
        private var recorder: MediaRecorder? = null

        /** マイクの音量 (0〜100)。 */
        fun level(): Int = runCatching { (recorder?.maxAmplitude ?: 0) * 100 / 32767 }.getOrDefault(0)

        fun start(context: Context, term: String, course: String, no: Int) {
            // Must go through startForegroundService, which the service answers with
            // startForeground in start.
            context.startForegroundService(Intent(context, RecorderService::class.java)
                .putExtra(EXTRA_TERM, term).putExtra(EXTRA_COURSE, course).putExtra(EXTRA_NO, no))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, RecorderService::class.java).setAction(ACTION_STOP))
        }
    }
}

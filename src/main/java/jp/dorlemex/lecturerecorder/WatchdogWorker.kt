/*
 * Periodic check that finds recordings the store still marks RECORDING, other than the one
 * RecorderService.active holds. It requeues them for upload, raises an alert, and stops itself
 * once nothing is recording. start schedules it as named unique work, and cancel removes it.
 */
package jp.dorlemex.lecturerecorder

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * 15 分ごとの健全性チェック。
 * 「録音中のはずなのに録音サービスで動いていない」録音を検出した場合:
 * 未送信に戻してアップロードのキューに入れ、通知する。
 * 録音中のものが無ければこのチェック自体を止める。
 */
class WatchdogWorker(
    context: Context, params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        // When no service is active this is null, so every RECORDING entry counts as hung.
        val alive = RecorderService.active?.id
        val hung = Store.all(applicationContext).filter {
            it.state == State.RECORDING && it.id != alive
        }
        for (recording in hung) {
            Store.update(applicationContext, recording.id) { it.copy(state = State.QUEUED) }
            UploadWorker.enqueue(applicationContext, recording.id)
        }
        // Raises only one alert, naming the first hung recording, even when several were requeued.
        hung.firstOrNull()?.let {
            Alerts.show(applicationContext, ALERT_ID, "録音が止まっていました",
                "${it.course} 第${it.no}回の録音が途中で止まりました。録れた分は PC へ送ります")
        }
        // This also runs after requeueing; a later call to start schedules the check again.
        if (alive == null) cancel(applicationContext)
        return Result.success()
    }

    companion object {
        private const val NAME = "recording-watchdog"
        private const val ALERT_ID = 20

        fun start(context: Context) {
            // The initial delay equals the period, so the first check runs about 15 minutes after
            // start rather than at once.
            val req = PeriodicWorkRequestBuilder<WatchdogWorker>(15, TimeUnit.MINUTES)
                .setInitialDelay(15, TimeUnit.MINUTES).build()
            // With the UPDATE policy, calling start while the work is already scheduled updates
            // the existing work instead of adding a second copy.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.UPDATE, req,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
        }
    }
}

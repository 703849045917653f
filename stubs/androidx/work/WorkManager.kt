// Stand-in for androidx.work (WorkManager), which the registries here do not serve. It holds only
// the members UploadWorker and WatchdogWorker call, and does their work for real: workers are
// created with (Context, WorkerParameters) and run on a background thread; unique names follow KEEP
// and UPDATE; cancelUniqueWork stops the worker (isStopped); retry() runs again after the backoff;
// periodic work repeats after its initial delay. Work lives as long as the process, not longer.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

enum class BackoffPolicy { LINEAR }

enum class NetworkType { CONNECTED }

enum class ExistingWorkPolicy { KEEP }

enum class ExistingPeriodicWorkPolicy { UPDATE }

/** Kept as asked; the stand-in does not wait for the network. */
class Constraints private constructor() {
    class Builder {
        fun setRequiredNetworkType(type: NetworkType) = this
        fun build() = Constraints()
    }
}

class Data internal constructor(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String

    class Builder {
        private val values = HashMap<String, Any?>()
        fun putString(key: String, value: String?) = apply { values[key] = value }
        fun build() = Data(HashMap(values))
    }
}

class WorkerParameters(internal val inputData: Data, internal val runAttemptCount: Int)

abstract class Worker(context: Context, private val params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val inputData: Data get() = params.inputData

    @Volatile
    var isStopped = false
        internal set

    abstract fun doWork(): Result

    sealed class Result {
        class Success : Result()
        class Failure : Result()
        class Retry : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun failure(): Result = Failure()
            @JvmStatic fun retry(): Result = Retry()
        }
    }
}

open class WorkRequest internal constructor(
    internal val workerClass: Class<out Worker>,
    internal val inputData: Data,
    internal val backoffMillis: Long,
    internal val initialDelayMillis: Long,
    internal val periodMillis: Long,
)

class OneTimeWorkRequest private constructor(
    workerClass: Class<out Worker>, inputData: Data, backoffMillis: Long,
) : WorkRequest(workerClass, inputData, backoffMillis, 0, 0) {
    class Builder(private val workerClass: Class<out Worker>) {
        private var inputData = Data(emptyMap())
        private var backoffMillis = 30_000L
        fun setInputData(data: Data) = apply { inputData = data }
        fun setConstraints(constraints: Constraints) = this
        /**
         * The policy argument is ignored, and every retry waits linearly with no floor.
         * androidx.work defaults to exponential backoff and clamps the delay to at least 10
         * seconds.
         */
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) = apply {
            backoffMillis = unit.toMillis(delay)
        }
        fun build() = OneTimeWorkRequest(workerClass, inputData, backoffMillis)
    }
}

class PeriodicWorkRequest private constructor(
    workerClass: Class<out Worker>, initialDelayMillis: Long, periodMillis: Long,
) : WorkRequest(workerClass, Data(emptyMap()), 30_000, initialDelayMillis, periodMillis) {
    class Builder(private val workerClass: Class<out Worker>, interval: Long, unit: TimeUnit) {
        /**
         * No minimum is applied, so periods under 15 minutes run as given, whereas androidx.work
         * raises them to 15 minutes.
         */
        private val periodMillis = unit.toMillis(interval)
        private var initialDelayMillis = 0L
        fun setInitialDelay(delay: Long, unit: TimeUnit) = apply { initialDelayMillis = unit.toMillis(delay) }
        fun build() = PeriodicWorkRequest(workerClass, initialDelayMillis, periodMillis)
    }
}

inline fun <reified W : Worker> PeriodicWorkRequestBuilder(repeatInterval: Long, unit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, repeatInterval, unit)

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newScheduledThreadPool(2) { runnable ->
        Thread(runnable, "WorkManager").apply { isDaemon = true }
    }
    private val unique = HashMap<String, Job>()

    private inner class Job(private val request: WorkRequest) : Runnable {
        private var future: ScheduledFuture<*>? = null
        private var worker: Worker? = null
        private var attempts = 0
        var done = false
        var cancelled = false

        fun schedule(delayMillis: Long) {
            future = executor.schedule(this, delayMillis, TimeUnit.MILLISECONDS)
        }

        fun cancel() = synchronized(this@WorkManager) {
            cancelled = true
            future?.cancel(false)
            worker?.isStopped = true
        }

        override fun run() {
            val created = synchronized(this@WorkManager) {
                if (cancelled) return
                request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters(request.inputData, attempts)).also { worker = it }
            }
            val result = try {
                created.doWork()
            } catch (_: Exception) {
                Worker.Result.failure()
            }
            synchronized(this@WorkManager) {
                worker = null
                if (cancelled) return
                when {
                    // LINEAR backoff: the n-th retry waits n times the delay.
                    result is Worker.Result.Retry -> { attempts++; schedule(request.backoffMillis * attempts) }
                    request.periodMillis > 0 -> { attempts = 0; schedule(request.periodMillis) }
                    else -> done = true
                }
            }
        }
    }

    // The policy argument is ignored and KEEP always applies, unlike androidx.work, which also
    // honors REPLACE and APPEND.
    @Synchronized
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        // KEEP: unfinished work under the name stays, and the new request is dropped.
        if (unique[name]?.let { !it.done && !it.cancelled } == true) return
        start(name, request)
    }

    /** UPDATE: the new request takes the name's place. */
    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) =
        start(name, request)

    // An earlier job under the name is cancelled and its running worker stopped. With UPDATE in
    // androidx.work, a running worker is not interrupted, and the new request takes effect on its
    // next run.
    private fun start(name: String, request: WorkRequest) {
        unique[name]?.cancel()
        unique[name] = Job(request).also { it.schedule(request.initialDelayMillis) }
    }

    @Synchronized
    fun cancelUniqueWork(name: String) {
        unique.remove(name)?.cancel()
    }

    companion object {
        private var instance: WorkManager? = null

        /** One WorkManager per application; a new application (a new process) gets a new one. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            instance?.takeIf { it.context === app }?.let { return it }
            instance?.executor?.shutdownNow()
            return WorkManager(app).also { instance = it }
        }
    }
}

/*
 * Sends one queued recording to a relay server as a WorkManager job, then makes sure the server
 * files it under the same course and number as the device. doWork runs the steps in order. prepare
 * may rewrap an .aac file as .m4a and store the new path. upload resumes a chunked transfer from
 * the server's offset and finishes with a checksum. syncPlace asks for a move if the server's
 * placement differs. Progress percentages and error texts go into Store's shared maps keyed by
 * recording id, and doWork clears or replaces them on every outcome. The companion schedules one
 * unique job per id and holds the direct status, token and move requests.
 */
package jp.dorlemex.lecturerecorder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * 録音を中継サーバーへ送る。
 *
 * .aac は送信前に .m4a へ詰め直す。
 * 失敗時はサーバーが返したエラー文をそのまま画面へ出す。
 */
class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        val recording = Store.get(applicationContext, id) ?: return Result.failure()
        // Any state other than QUEUED ends the job as success, so a repeat run after the record is
        // marked UPLOADED does nothing.
        if (recording.state != State.QUEUED) return Result.success()

        val token = Store.token(applicationContext)
        if (token.isEmpty()) {
            Store.errors[id] = "転送の設定がまだです"
            // An empty token retries instead of failing, so the job keeps waiting under the linear
            // backoff until a token is saved.
            return Result.retry()
        }

        return try {
            // prepare must run first because it may switch the stored path to the .m4a file, and
            // upload reads the path from the record prepare returns.
            upload(prepare(recording), token)
            syncPlace(id, token)
            // UPLOADED is set only after both upload and syncPlace succeed. If syncPlace throws,
            // the job retries, and the next upload call skips sending because the server already
            // reports pending or delivered.
            Store.update(applicationContext, id) { it.copy(state = State.UPLOADED) }
            Store.errors.remove(id)
            Result.success()
        } catch (rejected: Rejected) {
            // サーバーに拒否された転送はやり直しても通らないので retry せず落とす。
            Store.errors[id] = rejected.message ?: "中継サーバーが受け付けませんでした"
            Result.failure()
        } catch (e: Exception) {
            // This catch also takes the IllegalStateException thrown by check and error(), so HTTP
            // failures such as 401 or 5xx lead to a retry with their message shown.
            Store.errors[id] = e.message ?: "転送できませんでした。自動でやり直します"
            Result.retry()
        } finally {
            // Runs on every exit path, so no stale percentage remains for this id.
            Store.progress.remove(id)
        }
    }

    /** .aac を .m4a に直して返す。.aac でなければそのまま。 */
    private fun prepare(record: Recording): Recording {
        val source = File(record.path)
        // The extension comparison is exact, so a name ending in ".AAC" is sent unconverted.
        if (source.extension != "aac") return record
        if (!source.exists()) error("録音ファイルが見つかりません")

        val destination = File(source.parentFile, source.nameWithoutExtension + ".m4a")
        // If remuxing fails, the partial output is deleted and the original .aac path is stored,
        // so the upload still goes ahead.
        val delivered = if (remux(source, destination)) destination.absolutePath else {
            destination.delete()
            source.absolutePath
        }
        Store.update(applicationContext, record.id) {
            it.copy(path = delivered, size = File(delivered).length())
        }
        // Re-reads the record so the caller sees the new path and size; the !! relies on the
        // record that doWork already found still existing.
        return Store.get(applicationContext, record.id)!!
    }

    /**
     * ストリームをトランスコードせずに ADTS → m4a へ詰め直す。
     *
     * 書き込んだサンプルのバイト数に ADTS ヘッダ分を足した量が元ファイルの 95% 以上なら成功とみなす。
     */
    @Suppress("DEPRECATION")
    private fun remux(source: File, destination: File): Boolean {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(source.absolutePath)
            if (extractor.trackCount == 0) return false
            // Only the first track is copied, and a file with no tracks counts as a failed remux.
            extractor.selectTrack(0)

            val muxer = MediaMuxer(destination.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val track = muxer.addTrack(extractor.getTrackFormat(0))
                muxer.start()
                // A single sample must fit in this 256 KiB buffer.
                val buffer = ByteBuffer.allocateDirect(256 * 1024)
                val info = MediaCodec.BufferInfo()
                var samples = 0
                var bytes = 0L
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    // Every sample is flagged as a sync frame and keeps the extractor's timestamp;
                    // the offset is 0 because readSampleData writes from the start of the buffer.
                    info.set(0, size, extractor.sampleTime, MediaCodec.BUFFER_FLAG_SYNC_FRAME)
                    muxer.writeSampleData(track, buffer, info)
                    extractor.advance()
                    samples++
                    bytes += size
                }
                muxer.stop()
                // Example: a 1,000,000-byte source read as 3,000 samples totalling 960,000 bytes
                // gives 960,000 + 21,000 = 981,000 ≥ 950,000, so it passes. If reading stops at
                // 2,800 samples and 900,000 bytes, the total is 919,600, so it fails.
                return samples > 0 && bytes + samples * ADTS_HEADER_BYTES >= source.length() * 95 / 100
            } finally {
                // A failure in release is swallowed so that it cannot replace the result or the
                // exception already on its way out.
                runCatching { muxer.release() }
            }
        } catch (_: Exception) {
            // Any exception during extraction or muxing yields false, which makes prepare fall
            // back to the original file.
            return false
        } finally {
            extractor.release()
        }
    }

    private fun upload(record: Recording, token: String) {
        // サーバー側で受領済み（pending / delivered）なら送り直さない。
        if (remoteState(record.id, token) in setOf("pending", "delivered")) return

        val file = File(record.path)
        val total = file.length()
        // The checksum covers the whole file and is sent later in X-SHA256 with the completion
        // request.
        val checksum = sha256(file)
        // A server offset past the file's end is clamped to the length, so the loop is skipped and
        // only completion is requested.
        var offset = fetchOffset(record.id, token).coerceAtMost(total)

        RandomAccessFile(file, "r").use { reader ->
            val chunk = ByteArray(CHUNK_BYTES)
            while (offset < total) {
                // This throw reaches doWork's generic catch, so the job retries and the next run
                // resumes from fetchOffset.
                if (isStopped) throw IllegalStateException("転送を中断しました。自動で再開します")
                reader.seek(offset)
                // The last read can be shorter than CHUNK_BYTES, and only `read` bytes are sent; a
                // 2.5 MiB file goes out as 1 MiB, 1 MiB and 0.5 MiB.
                val read = reader.read(chunk)
                // 応答に含まれる次の offset から続ける。
                offset = sendChunk(record.id, token, offset, chunk, read)
                // Example: offset 1,572,864 of total 3,145,728 stores 50.
                Store.progress[record.id] = (offset * 100 / total).toInt()
            }
        }

        // The Uri builder encodes the query values, so course or file names with spaces or
        // non-ASCII text are sent intact.
        val complete = Uri.parse("${BASE_URL}/api/recordings/${record.id}/complete").buildUpon()
            .appendQueryParameter("term", record.term)
            .appendQueryParameter("course", record.course)
            .appendQueryParameter("no", record.no.toString())
            .appendQueryParameter("fileName", record.fileName)
            .build().toString()

        val connection = open(complete, token)
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("X-SHA256", checksum)
            // 400・413 はやり直しても通らない拒否として扱う。
            when (val code = connection.responseCode) {
                400, 413 -> {
                    // If the error body is missing or is not JSON with an "error" field, the
                    // reason falls back to the numeric status code.
                    val reason = runCatching {
                        connection.errorStream.bufferedReader().use { it.readText() }
                            .let { JSONObject(it).getString("error") }
                    }.getOrDefault(code.toString())
                    // doWork catches Rejected separately and fails the job without a retry.
                    throw Rejected("送れません（${reason}）。授業名やファイル名を確認してください")
                }
                else -> check(code)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * サーバー側の授業・回が手元と違えば移動を依頼する。
     *
     * 移動を拒否されたら、サーバー側の授業・回に書き戻して理由を残す。
     */
    private fun syncPlace(id: String, token: String) {
        // If the record no longer exists locally, there is nothing to reconcile.
        val current = Store.get(applicationContext, id) ?: return
        // Unlike remoteState in upload, a missing status here throws, so doWork retries and the
        // record stays QUEUED.
        val status = remoteStatus(id, token) ?: error("通信できませんでした。自動でやり直します")
        if (status.optString("state") !in setOf("pending", "delivered")) return
        // When the server has a pending move target, that target is compared instead of the
        // current placement, so a move already requested is not sent again.
        val resolved = status.optJSONObject("moveTo") ?: status
        if (resolved.optString("course") == current.course &&
            resolved.optInt("no") == current.no
        ) return
        try {
            requestMove(id, token, current.term, current.course, current.no)
        } catch (rejected: MoveRejected) {
            // The record is reset to the server's current course and number, read from the
            // top-level status and not from moveTo, and a warning note is added. Other exceptions
            // from requestMove propagate and cause a retry.
            Store.update(applicationContext, id) {
                it.copy(
                    course = status.optString("course", it.course),
                    no = status.optInt("no", it.no),
                    note = "${current.place} に直せませんでした（${rejected.message}）",
                    noteWarn = true,
                    moving = false
                )
            }
        }
    }

    /**
     * A plain GET that returns the byte count the server already holds; upload uses it at the
     * start, and sendChunk uses it again after a 409.
     */
    private fun fetchOffset(id: String, token: String): Long {
        val connection = open("${BASE_URL}/api/recordings/$id/upload", token)
        try {
            check(connection.responseCode)
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body).getLong("offset")
        } finally {
            connection.disconnect()
        }
    }

    private fun sendChunk(id: String, token: String, offset: Long, bytes: ByteArray, count: Int): Long {
        val url = "${BASE_URL}/api/recordings/$id/chunk?offset=$offset"
        val connection = open(url, token)
        try {
            connection.requestMethod = "PUT"
            connection.doOutput = true
            // Fixed-length mode sends the body with an exact Content-Length instead of buffering
            // the whole body first.
            connection.setFixedLengthStreamingMode(count)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { it.write(bytes, 0, count) }
            // 409 は offset のずれなので、サーバーの offset を取り直す。
            when (connection.responseCode) {
                // The fresh server offset goes back to the upload loop, which seeks to it before
                // the next chunk.
                409 -> return fetchOffset(id, token)
                else -> check(connection.responseCode)
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // The loop continues from the offset the server reports, not from offset + count, so
            // the server decides where the next chunk starts.
            return JSONObject(body).getLong("offset")
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: String, token: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Upload requests wait up to 30 s to connect and 70 s for a response.
        connection.connectTimeout = 30_000
        connection.readTimeout = 70_000
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection
    }

    private fun check(code: Int) {
        when {
            // The 401 message is shown to the user, but like any error() here it still leads to a
            // retry.
            code == 401 -> error("トークンが違います。設定を確認してください")
            code !in 200..299 -> error("サーバーのエラーです（$code）。自動でやり直します")
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** サーバーに拒否されたときの説明つきの失敗。retry しても同じ結果になる。 */
    class Rejected(message: String) : Exception(message)

    /** 移動先への直しをサーバーが拒否したときの失敗。 */
    class MoveRejected(message: String) : Exception(message)

    companion object {
        const val BASE_URL = "https://files.example"

        private const val CHUNK_BYTES = 1024 * 1024

        /** ADTS の 1 フレームあたりのヘッダ長。 */
        private const val ADTS_HEADER_BYTES = 7

        private const val KEY_ID = "id"

        /** 送信キューへ積む。重複は KEEP。 */
        fun enqueue(context: Context, id: String) {
            // The job runs only while a network is connected, and retries wait 30 s longer on each
            // attempt under the linear backoff.
            val work = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_ID, id).build())
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork("upload-$id", ExistingWorkPolicy.KEEP, work)
        }

        /** 未送信の予約を外す。 */
        fun cancel(context: Context, id: String) {
            WorkManager.getInstance(context).cancelUniqueWork("upload-$id")
        }

        fun resend(context: Context, id: String) {
            // The cancel comes first so that KEEP in enqueue does not keep the old job and the new
            // request is added.
            WorkManager.getInstance(context).cancelUniqueWork("upload-$id")
            enqueue(context, id)
        }

        /** 疎通とトークン照合のためのヘルスチェック。 */
        fun checkToken(token: String): Boolean {
            return try {
                // Only a 200 response counts as a valid token; any exception, including network
                // errors, returns false.
                val connection = URL("$BASE_URL/api/recordings/tokencheck000000/status").openConnection()
                        as HttpURLConnection
                try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    connection.responseCode == 200
                } finally {
                    connection.disconnect()
                }
            } catch (_: Throwable) {
                false
            }
        }

        /** 録音のサーバー側の状態を取得する。取れなければ null。 */
        fun remoteStatus(id: String, token: String): JSONObject? {
            return try {
                val connection = URL("$BASE_URL/api/recordings/$id/status").openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    // Any status other than 200 gives null, and the finally block still
                    // disconnects after this early return.
                    if (connection.responseCode != 200) return null
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    JSONObject(body)
                } finally {
                    connection.disconnect()
                }
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * optString yields an empty string when "state" is absent, and null only when the status
         * itself could not be fetched.
         */
        fun remoteState(id: String, token: String): String? = remoteStatus(id, token)?.optString("state")

        /** サーバーへ移動先の変更を送る。成功したらサーバーの応答を返す。 */
        fun requestMove(id: String, token: String, term: String, course: String, no: Int): JSONObject {
            val url = Uri.parse("$BASE_URL/api/recordings/$id/move").buildUpon()
                .appendQueryParameter("term", term)
                .appendQueryParameter("course", course)
                .appendQueryParameter("no", no.toString())
                .build().toString()
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "Bearer $token")
                // 400・404 はやり直しても同じ結果になる拒否。
                val code = connection.responseCode
                when (code) {
                    400, 404 -> {
                        val reason = runCatching {
                            connection.errorStream.bufferedReader().use { it.readText() }
                                .let { JSONObject(it).getString("error") }
                        }.getOrDefault(code.toString())
                        // syncPlace catches MoveRejected and writes the server's placement back to
                        // the record.
                        throw MoveRejected(reason)
                    }
                    // A 401 and other non-2xx codes throw IllegalStateException, which syncPlace
                    // does not catch, so the upload job retries.
                    401 -> error("トークンが違います。設定を確認してください")
                    else -> if (code !in 200..299) error("サーバーのエラーです（$code）")
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                return JSONObject(body)
            } finally {
                connection.disconnect()
            }
        }
    }
}

/*
 * Each test pins down one rule of the app's jobs through its expected values: lecture numbering
 * and how a fix shifts it, timetable lookup with cancellations, the recordings index under
 * concurrent writes, start-up cleanup, file names for the PC, adding picked files and upload
 * errors. Every test runs in a fresh Robolectric app, and Host's relay accepts only TOKEN. The
 * record helper writes a real audio file, so cleanup and uploads have something to delete or send.
 * Picked stands in for a document picker, so addFile sees a name, an optional size and a MIME
 * type.
 */
package jp.dorlemex.lecturerecorder

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: numbering, the timetable, the index, file names and upload errors. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : Host() {
    @Test
    fun numberingSuggestsAndFollowsFixes() {
        // With no last number, or a last number of 0, the passed estimate 4 is used. A last number
        // of 5 on the same date stays 5.
        assertEquals(4, Numbering.suggest(null, "2026-12-16", 4))
        assertEquals(4, Numbering.suggest(LastNo(0, "2026-12-16"), "2026-12-16", 4))
        assertEquals(5, Numbering.suggest(LastNo(5, "2026-12-16"), "2026-12-16", 4))
        // A last number from an earlier date advances by one (5 to 6), but 99 is expected to stay
        // 99 rather than become 100.
        assertEquals(6, Numbering.suggest(LastNo(5, "2026-12-09"), "2026-12-16", 4))
        assertEquals(99, Numbering.suggest(LastNo(99, "2026-12-09"), "2026-12-16", 4))

        val others = listOf(LastNo(2, "2026-12-02"), LastNo(1, "2026-11-25"))
        // Recording 3 of A moves to number 7 of B on 2026-12-09. A falls back to its next latest
        // entry in others (2 on 2026-12-02). B keeps its later 5 on 2026-12-16, because 7 on
        // 2026-12-09 is older.
        val moved = Numbering.afterFix("A", 3, "B", 7, "2026-12-09", LastNo(3, "2026-12-09"), LastNo(5, "2026-12-16"), others)
        assertEquals(mapOf("A" to LastNo(2, "2026-12-02"), "B" to LastNo(5, "2026-12-16")), moved)
        val alone = Numbering.afterFix("A", 3, "B", 7, "2026-12-09", LastNo(3, "2026-12-09"), null, emptyList())
        assertEquals(mapOf("A" to null, "B" to LastNo(7, "2026-12-09")), alone)
        val renumbered = Numbering.afterFix("A", 3, "A", 4, "2026-12-09", LastNo(3, "2026-12-09"), LastNo(3, "2026-12-09"), others)
        assertEquals(mapOf("A" to LastNo(4, "2026-12-09")), renumbered)
    }

    @Test
    fun timetableSuggestsSkipsCancellationsAndEstimates() {
        val first = Course(1, 1, "線形代数", "A101", LocalTime.of(9, 0), LocalTime.of(10, 30))
        val third = Course(1, 3, "情報理論", "B205", LocalTime.of(13, 0), LocalTime.of(14, 30))
        val monday = LocalDate.of(2026, 10, 5)
        // The courses are given out of period order, and period 3 is cancelled on the next Monday.
        // onDay is expected to sort them by period.
        val table = Timetable("2026後期", monday, listOf(third, first), setOf(monday.plusWeeks(1) to 3))
        assertEquals(listOf(first, third), table.onDay(1))
        // At 08:40 the coming first period is suggested. At exactly 10:30, the first period's end,
        // the third is suggested instead, so an end time counts as over; by the same rule 14:30
        // gives null.
        assertEquals(first, table.suggest(monday, LocalTime.of(8, 40)))
        assertEquals(third, table.suggest(monday, LocalTime.of(10, 30)))
        assertEquals(third, table.suggest(monday, LocalTime.of(14, 29)))
        assertNull(table.suggest(monday, LocalTime.of(14, 30)))
        assertTrue(table.isCancelled(third, monday.plusWeeks(1)))
        assertFalse(table.isCancelled(third, monday.plusWeeks(1).plusDays(1)))
        // On the cancelled Monday, 12:50 would otherwise suggest the third period, so a
        // cancellation takes it out of suggestions.
        assertNull(table.suggest(monday.plusWeeks(1), LocalTime.of(12, 50)))
        // Numbers follow the weeks since the start: 30 days before gives 1, day 13 (the second
        // week) gives 2, and 40 weeks later is held at 15.
        assertEquals(1, table.estimatedNo(monday.minusDays(30)))
        assertEquals(2, table.estimatedNo(monday.plusDays(13)))
        assertEquals(15, table.estimatedNo(monday.plusWeeks(40)))
    }

    /**
     * The audio file really exists and holds the id as text, so tests can check whether cleanup
     * deleted it.
     */
    private fun record(id: String, state: State = State.QUEUED, deliveredAt: Long = 0) =
        Recording(id, "2026後期", "統計学", 1, id, System.currentTimeMillis(),
            File(Store.audioDir(app), "$id.m4a").apply { writeText(id) }.path, state, deliveredAt = deliveredAt)

    @Test
    fun storeKeepsABrokenIndexAsideAndLosesNoUpdate() {
        // An unparsable index must read as empty and be renamed aside under a recordings.broken-
        // name rather than overwritten.
        File(app.filesDir, "recordings.json").writeText("[{broken")
        assertTrue(Store.all(app).isEmpty())
        assertEquals(1, app.filesDir.list()!!.count { it.startsWith("recordings.broken-") })

        Store.add(app, record("r1"))
        (1..4).map { Thread { repeat(25) { Store.update(app, "r1") { it.copy(size = it.size + 1) } } }.apply { start() } }
            .forEach { it.join() }
        // Four threads each add 1 to size 25 times, and the total reaches 100 only if no update
        // overwrites another.
        assertEquals(100L, Store.get(app, "r1")!!.size)
    }

    @Test
    fun cleanupAtStartDropsOldAudioThenOldRecords() {
        val day = 24 * 3600_000L
        val now = System.currentTimeMillis()
        val recent = record("recent", State.DELIVERED, now - 6 * day)
        val week = record("week", State.DELIVERED, now - 8 * day)
        val month = record("month", State.DELIVERED, now - 31 * day)
        listOf(recent, week, month).forEach { Store.add(app, it) }
        launch()
        // The 31-day record leaves the index, the 8-day one stays without its audio, and the 6-day
        // one keeps both.
        assertEquals(listOf("week", "recent"), Store.all(app).map { it.id })
        assertTrue(File(recent.path).exists())
        assertFalse(File(week.path).exists())
    }

    @Test
    fun safeNamesSuitThePc() {
        assertEquals("_con", Materials.safeName("con"))
        assertEquals("_COM1.txt", Materials.safeName("COM1.txt"))
        assertEquals("console", Materials.safeName("console"))
        assertEquals("a_b_c", Materials.safeName(" a:b/c. "))
        // Names are cut to 90 UTF-16 chars. The 89 a's plus a two-char emoji would make 91, so the
        // emoji is dropped whole rather than split, leaving 89.
        assertEquals("a".repeat(89), Materials.safeName("a".repeat(89) + "😀"))
        assertEquals(90, Materials.safeName("b".repeat(100)).length)
        assertTrue(Materials.safeName("...").startsWith("資料 "))
    }

    /** A document provider that names each file by its last segment and declares ?size. */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        /**
         * SIZE is null unless the Uri carries ?size, so addFile must cope with an unknown size.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any?>(uri.lastPathSegment, uri.getQueryParameter("size")?.toLong())) }
        override fun getType(uri: Uri) = "application/pdf"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File.createTempFile("picked", null).apply { writeText("%PDF") }, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun addFileTakesTheExtensionBeforeTheTypeAndLimitsTheSize() {
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        val target = Materials.Target("2026後期", "統計学", 2)
        Materials.addFile(app, target, Uri.parse("content://picked/scan.JPEG"))
        Materials.addFile(app, target, Uri.parse("content://picked/handout"))
        assertEquals(listOf("handout.pdf", "scan.jpg"), Store.all(app).map { it.fileName })
        // 300 shl 20 is 300 MiB. Every opened file holds only 4 bytes, so the declared size alone
        // must cause the refusal, and the count of 2 shows nothing was stored.
        val big = runCatching { Materials.addFile(app, target, Uri.parse("content://picked/big.pdf?size=${300L shl 20}")) }
        assertEquals("「big.pdf」は大きすぎます（200MB まで）", big.exceptionOrNull()?.message)
        assertEquals(2, Materials.count(app, target))
    }

    @Test
    fun uploadRetriesWithoutOrWithAWrongToken() {
        Store.add(app, record("r2"))
        val worker = { UploadWorker(app, WorkerParameters(Data.Builder().putString("id", "r2").build(), 0)) }
        assertTrue(worker().doWork() is Worker.Result.Retry)
        assertEquals("転送の設定がまだです", Store.errors["r2"])
        // The relay answers a wrong token with 401, which the worker turns into a retry and a
        // token message.
        Store.setToken(app, "wrong")
        assertTrue(worker().doWork() is Worker.Result.Retry)
        assertEquals("トークンが違います。設定を確認してください", Store.errors["r2"])
        Store.setToken(app, TOKEN)
        assertTrue(worker().doWork() is Worker.Result.Success)
        assertEquals(State.UPLOADED, Store.get(app, "r2")!!.state)
        assertNull(Store.errors["r2"])
    }
}

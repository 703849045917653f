/*
 * Holds one term's courses and its cancelled (date, slot) pairs, and answers which course to
 * record now and which lecture number a date falls on. The companion fetches JSON from the relay
 * with a bearer token, parses it, and writes the raw body to timetable.json in filesDir; load
 * later rebuilds from that file. Any network, file or parse error gives null instead of throwing.
 */
package jp.dorlemex.lecturerecorder

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * 時間割 (授業一覧 + 休講情報)。/api/timetable から取得して
 * ファイルに保存し、以後はそのファイルから読み込む。
 */
class Timetable(
    val term: String,
    /** 第1回の日付 (ここを起点に週番号を推定) */
    private val seedFrom: LocalDate,
    val courses: List<Course>,
    private val cancelled: Set<Pair<LocalDate, Int>>,
) {
    fun onDay(day: Int): List<Course> = courses.filter { it.day == day }.sortedBy { it.slot }

    /**
     * A cancellation counts only when the date falls on the course's ISO weekday (Monday is 1) and
     * that exact (date, slot) pair is listed.
     */
    fun isCancelled(course: Course, date: LocalDate): Boolean =
        date.dayOfWeek.value == course.day && (date to course.slot) in cancelled

    /** 今進行中 (開始20分前から終了まで) の授業、無ければ次の授業。なければ null */
    fun suggest(date: LocalDate, now: LocalTime): Course? {
        // Cancelled classes are dropped first, so a cancelled class never blocks the search for
        // the next one.
        val today = onDay(date.dayOfWeek.value).filter { !isCancelled(it, date) }
        // A class from 10:40 to 12:10 counts as live from 10:20 up to, but not including, 12:10;
        // if windows overlap, the lower slot wins because onDay sorts by slot.
        val live = today.firstOrNull { now >= it.start.minusMinutes(20) && now < it.end }
        if (live != null) return live
        // Returns the nearest upcoming class only if slot order matches start-time order.
        return today.firstOrNull { it.start > now }
    }

    /** seedFrom から date までの週数で第N回を推定 (1〜15) */
    fun estimatedNo(date: LocalDate): Int {
        // Elapsed whole weeks plus one: seedFrom through the next six days give 1, and seven days
        // later gives 2. Dates before seedFrom give 0 or less and are clamped to 1.
        val weeks = ChronoUnit.WEEKS.between(seedFrom, date).toInt() + 1
        return weeks.coerceIn(1, 15)
    }

    companion object {
        private fun cache(ctx: Context) = File(ctx.filesDir, "timetable.json")

        fun load(context: Context): Timetable? =
            runCatching { parse(cache(context).readText()) }.getOrNull()

        fun fetch(context: Context, token: String): Timetable? = runCatching {
            val conn = URL("https://relay.example/api/timetable").openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10_000; conn.readTimeout = 10_000
                conn.setRequestProperty("Authorization", "Bearer $token")
                // This return leaves fetch itself with null, and the finally block still
                // disconnects.
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // The body is cached only after parse succeeds, so a malformed response leaves the
                // previous file untouched.
                parse(body).also { cache(context).writeText(body) }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()

        private fun parse(body: String): Timetable {
            val o = JSONObject(body)
            val slots = o.getJSONObject("slots")
            val arr = o.getJSONArray("courses")
            val courses = (0 until arr.length()).map { i ->
                val entry = arr.getJSONObject(i)
                val slot = entry.getInt("slot")
                // Start and end times come from the slots object keyed by the slot number as a
                // string; a missing key throws and fails the whole parse.
                val times = slots.getJSONArray(slot.toString())
                Course(
                    day = entry.getInt("day"),
                    slot = slot,
                    name = entry.getString("name"),
                    room = entry.getString("room"),
                    start = LocalTime.parse(times.getString(0)),
                    end = LocalTime.parse(times.getString(1)),
                )
            }
            val carr = o.getJSONArray("cancelled")
            val cancelled = (0 until carr.length()).map { i ->
                val entry = carr.getJSONObject(i)
                // Repeated cancellation entries collapse into one pair in the set.
                LocalDate.parse(entry.getString("date")) to entry.getInt("slot")
            }.toSet()
            return Timetable(
                o.getString("term"),
                LocalDate.parse(o.getString("seedFrom")),
                courses, cancelled,
            )
        }

        /**
         * Because EMPTY is seeded with today's date, estimatedNo returns 1 for it.
         */
        val EMPTY = Timetable("", LocalDate.now(), emptyList(), emptySet())
    }
}

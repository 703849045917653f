/*
 * Keeps the recording index as a JSON array in app-private storage, and keeps settings and a
 * per-term, per-course numbering ledger in shared preferences. Each change to the index reads the
 * whole list through all, transforms it, and rewrites it through save. These steps run under the
 * object's monitor, so synchronized read-modify-write calls do not interleave. cleanup ages out
 * delivered items, and followFix writes the ledger entries returned by Numbering.afterFix through
 * setLastNo.
 */
package jp.dorlemex.lecturerecorder

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

// Kinds of stored item.
const val KIND_AUDIO = "audio"
const val KIND_MATERIAL = "material"

object Store {
    val progress = ConcurrentHashMap<String, Int>()
    val errors = ConcurrentHashMap<String, String>()

    /**
     * 7 × 24 × 3,600,000 = 604,800,000 ms; the L suffix makes the product a Long.
     */
    private const val KEEP_AFTER_DELIVERY_MS = 7 * 24 * 3600_000L   // delivered後、音源削除
    /**
     * 30 × 24 × 3,600,000 = 2,592,000,000 ms, which exceeds Int range; the Long factor keeps the
     * product from overflowing.
     */
    private const val FORGET_AFTER_DELIVERY_MS = 30 * 24 * 3600_000L // delivered後、履歴削除

    private fun file(context: Context) = File(context.filesDir, "recordings.json")

    fun audioDir(context: Context): File = File(context.filesDir, "audio").apply { mkdirs() }
    fun materialDir(context: Context): File = File(context.filesDir, "materials").apply { mkdirs() }

    @Synchronized
    fun all(context: Context): List<Recording> {
        val f = file(context)
        // A missing index means nothing has been stored yet, not an error.
        if (!f.exists()) return emptyList()
        return try {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Fields read with opt* fall back to defaults when an entry lacks them, so a
                // missing kind reads as audio.
                Recording(
                    id = o.getString("id"),
                    term = o.getString("term"),
                    course = o.getString("course"),
                    no = o.getInt("no"),
                    baseName = o.getString("baseName"),
                    startedAt = o.getLong("startedAt"),
                    path = o.getString("path"),
                    state = State.valueOf(o.getString("state")),
                    size = o.optLong("size", 0L),
                    deliveredAt = o.optLong("deliveredAt", 0L),
                    kind = o.optString("kind", KIND_AUDIO),
                    moving = o.optBoolean("moving", false),
                    note = o.optString("note", ""),
                    noteWarn = o.optBoolean("noteWarn", false),
                    fixedFrom = o.optString("fixedFrom", ""),
                    unsynced = o.optBoolean("unsynced", false),
                )
            }
        } catch (_: Exception) {
            // 壊れたらバックアップして空扱い（録音済みファイル自体は残す）
            file(context).renameTo(File(context.filesDir, "recordings.broken-${System.currentTimeMillis()}.json"))
            // After the rename, the next call finds no index and also returns empty, and the next
            // save starts a new index.
            emptyList()
        }
    }

    @Synchronized
    private fun save(context: Context, records: List<Recording>) {
        val arr = JSONArray()
        records.forEach { r ->
            arr.put(JSONObject().apply {
                put("id", r.id); put("term", r.term); put("course", r.course); put("no", r.no)
                put("baseName", r.baseName); put("startedAt", r.startedAt); put("path", r.path)
                put("state", r.state.name); put("size", r.size); put("deliveredAt", r.deliveredAt)
                put("kind", r.kind); put("moving", r.moving)
                put("note", r.note); put("noteWarn", r.noteWarn); put("fixedFrom", r.fixedFrom)
                put("unsynced", r.unsynced)
            })
        }
        // 書き込み→fsync→原子的リネーム。OSの都合で途中強制終了されても索引は壊れない。
        val tmp = File(context.filesDir, "recordings.json.tmp")
        FileOutputStream(tmp).use { fos ->
            fos.write(arr.toString().toByteArray(Charsets.UTF_8))
            fos.fd.sync()
        }
        tmp.renameTo(file(context))
    }

    @Synchronized
    fun add(context: Context, record: Recording) {
        // Prepends the new record without checking for an existing id, so duplicates are possible.
        save(context, listOf(record) + all(context))
    }

    @Synchronized
    fun update(context: Context, id: String, change: (Recording) -> Recording) {
        // An unknown id leaves every entry unchanged but still rewrites the file; if an id is
        // duplicated, every copy is changed.
        save(context, all(context).map { if (it.id == id) change(it) else it })
    }

    fun get(context: Context, id: String): Recording? = all(context).find { it.id == id }

    @Synchronized
    fun remove(context: Context, id: String) {
        // Drops every entry with this id; only the index entry is removed, not its audio or
        // material file.
        save(context, all(context).filterNot { it.id == id })
    }

    /** 配信済みは7日で音源削除、30日で履歴削除。 */
    @Synchronized
    fun cleanup(context: Context, now: Long = System.currentTimeMillis()) {
        val records = all(context)
        records.filter { it.state == State.DELIVERED }.forEach { r ->
            // 音声がm4aになっていれば、元のAACは不要なので消す。
            if (!r.isMaterial) File(audioDir(context), "${r.id}.aac").takeIf { r.path.endsWith(".m4a") }?.delete()
            // The comparison is strict, so deliveredAt = t keeps the file until now exceeds t +
            // 604,800,000. An entry read with the default deliveredAt of 0 passes both thresholds
            // at once.
            if (now - r.deliveredAt > KEEP_AFTER_DELIVERY_MS) File(r.path).delete()
        }
        save(context, records.filterNot {
            it.state == State.DELIVERED && now - it.deliveredAt > FORGET_AFTER_DELIVERY_MS
        })
        // 資料の待避コピー(materials/)のうち、どこからも参照されず1日以上経ったものを掃除
        val referenced = records.map { it.path }.toHashSet()
        materialDir(context).listFiles()?.forEach { f ->
            if (f.absolutePath !in referenced && now - f.lastModified() > 24 * 3600_000L) f.delete()
        }
    }

    // --- 設定 ---
    private fun prefs(context: Context) =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Returns an empty string when no token has been saved.
     */
    fun token(context: Context): String =
        prefs(context).getString("token", "") ?: ""

    /**
     * Surrounding whitespace is trimmed before storage; apply commits asynchronously.
     */
    fun setToken(context: Context, token: String) =
        prefs(context).edit().putString("token", token.trim()).apply()

    // --- 採番 ---
    fun suggestedNo(context: Context, term: String, course: String, date: LocalDate, estimate: Int): Int {
        val last = lastNo(context, term, course)
        // LocalDate.toString gives the ISO form, for example 2024-04-08, which matches the form
        // rememberNo stores.
        return Numbering.suggest(last, date.toString(), estimate)
    }

    fun rememberNo(context: Context, term: String, course: String, no: Int, date: LocalDate) {
        setLastNo(context, term, course, LastNo(no, date.toString()))
    }

    private fun lastNo(context: Context, term: String, course: String): LastNo? {
        val p = prefs(context)
        // A stored 0 reads the same as no entry, so 0 can never be a ledger value.
        val no = p.getInt("no:$term:$course", 0)
        if (no == 0) return null
        return LastNo(no, p.getString("date:$term:$course", "") ?: "")
    }

    private fun setLastNo(context: Context, term: String, course: String, v: LastNo?) {
        val p = prefs(context).edit()
        // null clears both the number and its date for that course.
        if (v == null) {
            p.remove("no:$term:$course"); p.remove("date:$term:$course")
        } else {
            p.putInt("no:$term:$course", v.no); p.putString("date:$term:$course", v.date)
        }
        p.apply()
    }

    /**
     * 手直しを確定した記録について、Numbering.afterFix の結果に従って
     * 科目ごとの採番台帳を更新する。
     */
    @Synchronized
    fun followFix(context: Context, fixed: List<Recording>, newCourse: String, newNo: Int) {
        // Only the latest-started audio record among the fixed ones drives the ledger; a list with
        // no audio records changes nothing.
        val rec = fixed.filterNot { it.isMaterial }.maxByOrNull { it.startedAt } ?: return
        if (rec.course == newCourse && rec.no == newNo) return  // 動かしていない＝台帳変更は要らない

        // 同じ期・科目の他の音声記録（手直し対象を除く）
        val excluded = fixed.map { it.id }.toSet()
        val others = all(context)
            .filter { !it.isMaterial && it.id !in excluded && it.term == rec.term && it.course == rec.course }
            .map { LastNo(it.no, it.date) }

        val changes = Numbering.afterFix(
            rec.course, rec.no, newCourse, newNo, rec.date,
            lastNo(context, rec.term, rec.course),                  // 振り直し元の台帳
            lastNo(context, rec.term, newCourse),                   // 振り直し先の台帳
            others,
        )
        // Each change maps a course to its new ledger value; a null value removes that course's
        // entry.
        for ((course, v) in changes) setLastNo(context, rec.term, course, v)
    }
}

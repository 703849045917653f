package jp.dorlemex.lecturerecorder

/**
 * Pure helpers that suggest the lecture number for a new recording and recompute each course's
 * latest LastNo after a recording is renumbered. Dates are compared as strings, so they must sort
 * lexically in date order.
 */
object Numbering {
    // 提案番号：前回が無いか番号 0 なら推定値。前回と同じ日なら同じ番号、
    // それ以外は次の番号（99 で頭打ち）。
    fun suggest(last: LastNo?, today: String, estimate: Int): Int {
        if (last == null || last.no == 0) return estimate
        if (last.date == today) return last.no
        // For example, last number 5 on an earlier date gives 6, and 99 stays 99.
        return (last.no + 1).coerceAtMost(99)
    }

    // 番号の修正後に科目ごとの最終番号を計算し直す。
    // 戻り値は {科目 → last} の差分。
    fun afterFix(
        oldCourse: String,
        oldNo: Int,
        newCourse: String,
        newNo: Int,
        date: String,
        lastOld: LastNo?,
        lastNew: LastNo?,
        othersInOld: List<LastNo>,
    ): Map<String, LastNo?> {
        // 旧科目：修正対象がそのまま最終だったなら、残りの中で最新のものに戻す。
        var newLastOld = lastOld
        if (lastOld == LastNo(oldNo, date)) {
            newLastOld = othersInOld.maxWithOrNull(compareBy({ it.date }, { it.no }))
        }
        val result = linkedMapOf(oldCourse to newLastOld)
        // 新科目：日付が新しい方、同日なら番号が大きい方を採用する。
        var newLastNew = lastNew
        // When the course is unchanged, the comparison uses the just-recomputed old value rather
        // than the outdated lastNew.
        if (newCourse == oldCourse) newLastNew = newLastOld
        // On the same date, the new number wins when it is at least as large as the current one.
        val newWins = newLastNew == null || date > newLastNew.date ||
            (date == newLastNew.date && newNo >= newLastNew.no)
        result[newCourse] = if (newWins) LastNo(newNo, date) else newLastNew
        return result
    }
}

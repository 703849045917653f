package jp.dorlemex.lecturerecorder

// 科目ごとの最終の授業回番号とその日付。Numbering に渡す。
data class LastNo(val no: Int, val date: String)

package jp.dorlemex.lecturerecorder

import java.time.LocalTime

// 時間割の1コマ（曜日・時限・科目名・教室・開始／終了時刻）。
data class Course(
    val day: Int,
    val slot: Int,
    val name: String,
    val room: String,
    val start: LocalTime,
    val end: LocalTime,
)

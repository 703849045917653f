/*
 * Immutable metadata for one recorded audio file or material item, with display and file-name
 * values derived on each read from the stored fields.
 */
package jp.dorlemex.lecturerecorder

import java.time.Instant
import java.time.ZoneId

data class Recording(
    val id: String,
    val term: String,
    val course: String,
    val no: Int,          // 授業回
    val baseName: String, // 拡張子なしの命名名
    val startedAt: Long,
    val path: String,
    val state: State,
    val size: Long = 0L,
    val deliveredAt: Long = 0L,
    val kind: String = KIND_AUDIO,   // audio | material
    val moving: Boolean = false,  // 移動中に撮ったか
    val note: String = "",
    val noteWarn: Boolean = false,
    val fixedFrom: String = "",
    val unsynced: Boolean = false
) {
    /**
     * Keeps the extension from path: baseName "math_03" with path "/a/b.m4a" gives "math_03.m4a";
     * a path without a dot yields the whole path as extension.
     */
    val fileName: String get() = "$baseName.${path.substringAfterLast('.')}"
    val isMaterial: Boolean get() = kind == KIND_MATERIAL
    /**
     * Uses the device's default time zone, so the date can differ across zones.
     */
    val date: String
        get() = Instant.ofEpochMilli(startedAt).atZone(ZoneId.systemDefault())
            .toLocalDate().toString() // yyyy-MM-dd
    // 「科目 第N回」の表示名
    val place: String get() = "$course 第${no}回"
}

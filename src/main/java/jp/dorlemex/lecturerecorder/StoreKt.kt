@file:JvmName("StoreKt")

package jp.dorlemex.lecturerecorder

// Kinds of stored item.
const val KIND_AUDIO = "audio"
/**
 * Stored in the index; entries without "kind" load as audio.
 */
const val KIND_MATERIAL = "material"

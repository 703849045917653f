/*
 * Enumerates the values a Recording's state field can hold.
 */
package jp.dorlemex.lecturerecorder

enum class State { RECORDING, QUEUED, UPLOADED, DELIVERED }

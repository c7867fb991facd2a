/*
 * Sealed set of recording states in which every state reports an event count, so callers can read
 * it without checking which state is current.
 */
package com.torbevel.app.core.model

sealed class RecordingState {
    /** Number of events produced so far; 0 in Idle and Starting. */
    abstract val eventsProduced: Int

    data object Idle : RecordingState() {
        override val eventsProduced: Int get() = 0
    }
    data object Starting : RecordingState() {
        override val eventsProduced: Int get() = 0
    }
    /**
     * Unlike Paused, this also holds the planned duration of the segment in milliseconds.
     */
    data class Recording(
        val segmentFile: String,
        val segmentStartEpochMs: Long,
        val plannedDurationMs: Long,
        override val eventsProduced: Int
    ) : RecordingState()
    data class Paused(
        val segmentFile: String,
        val segmentStartEpochMs: Long,
        override val eventsProduced: Int
    ) : RecordingState()
    /**
     * Error carries its own event count next to the message and time, so the count is not lost
     * when recording fails.
     */
    data class Error(val message: String, val atEpochMs: Long, override val eventsProduced: Int) : RecordingState()
}

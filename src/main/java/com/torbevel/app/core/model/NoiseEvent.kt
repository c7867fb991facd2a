/*
 * Immutable value for one event: time span, decibel levels, clip paths and their SHA-256 hashes.
 */
package com.torbevel.app.core.model

/**
 * Only thumbnailPath is nullable; note, tag and pending have defaults, so callers may omit them.
 */
data class NoiseEvent(
    val id: String,
    val segmentId: String,
    val startTimeEpochMs: Long,
    val endTimeEpochMs: Long,
    val peakDb: Double,
    val avgDb: Double,
    val rawClipPath: String,
    val markedClipPath: String,
    val thumbnailPath: String?,
    val rawSha256: String,
    val markedSha256: String,
    val note: String = "",
    val tag: String = "",
    val createdAtMs: Long,
    val pending: Boolean = false
)

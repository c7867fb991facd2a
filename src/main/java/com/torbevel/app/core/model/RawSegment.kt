/*
 * Pairs one segment file with its start epoch time and size in bytes.
 */
package com.torbevel.app.core.model

import java.io.File

data class RawSegment(
    val file: File,
    val startEpochMs: Long,
    val sizeBytes: Long,
)

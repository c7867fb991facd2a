/*
 * Refreshes two dashboard counters, held in Compose int states, from storage.
 */
package com.torbevel.app.ui

import androidx.compose.runtime.MutableIntState
import com.torbevel.app.core.storage.StorageManager

/**
 * A null reports listing, such as a missing folder, sets the report count to 0.
 */
internal suspend fun refreshDashboardCounts(
    storage: StorageManager,
    retainedCount: MutableIntState,
    reportCount: MutableIntState
) {
    retainedCount.intValue = storage.retainedSegments().size
    // Report folders are directories named with the "RPT_" prefix
    reportCount.intValue =
        storage.reportsDir.listFiles()?.count { it.isDirectory && it.name.startsWith("RPT_") } ?: 0
}

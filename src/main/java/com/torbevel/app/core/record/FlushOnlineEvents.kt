package com.torbevel.app.core.record

import com.torbevel.app.core.analysis.OnlineEventTracker

/** Registers any event the tracker still holds open. */
internal suspend fun flushOnlineEvents(tracker: OnlineEventTracker, service: RecordingService) {
    // Null means nothing is open, so no event is registered.
    tracker.flush()?.let { service.registerPendingEvent(it) }
}

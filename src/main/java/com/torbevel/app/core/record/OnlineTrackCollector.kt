package com.torbevel.app.core.record

import com.torbevel.app.core.analysis.OnlineEventTracker
import com.torbevel.app.core.model.DbSample

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * lastFedMs is updated in place, so the caller sees the advanced cursor.
 */
internal class OnlineTrackCollector(
    private val lastFedMs: Ref.LongRef,
    private val service: RecordingService,
    private val tracker: OnlineEventTracker,
) : FlowCollector<List<DbSample>> {
    override suspend fun emit(value: List<DbSample>) {
        for (s in value) {
            // Strictly-greater cursor: never feed a sample twice.
            if (s.timeMs > lastFedMs.element) {
                // The cursor advances even while not recording, so skipped samples are never fed
                // later.
                lastFedMs.element = s.timeMs
                // Samples reach the tracker only while a session is recording.
                if (service.isRecordingForOnlineTrack) {
                    tracker.feed(s)?.let { service.registerPendingEvent(it) }
                }
            }
        }
    }
}

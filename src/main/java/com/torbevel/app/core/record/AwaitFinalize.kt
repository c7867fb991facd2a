package com.torbevel.app.core.record

import androidx.camera.video.VideoRecordEvent
import kotlinx.coroutines.CompletableDeferred

/** The coroutine-suspending wait on the recording's finalize event. No service state is touched. */
internal suspend fun awaitFinalize(finalize: CompletableDeferred<VideoRecordEvent.Finalize>): VideoRecordEvent.Finalize = finalize.await()

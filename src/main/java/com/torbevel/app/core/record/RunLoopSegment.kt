package com.torbevel.app.core.record

import java.io.File

/** Process one finished segment of the recording loop. */
internal suspend fun RecordingService.runLoopSegment(file: File, retained: Boolean, hifi: HiFiAudioTrack.Result?) {
    // Passes all arguments through unchanged, including a null hifi.
    processSegment(file, retained, hifi)
}

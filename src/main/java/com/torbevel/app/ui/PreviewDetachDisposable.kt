package com.torbevel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.torbevel.app.core.record.RecordingService

/**
 * Detaches the recording service's preview when the effect leaves the composition.
 */
class PreviewDetachDisposable : DisposableEffectResult {
    /**
     * Holds no state; the service is reached through its class-level detachPreview call.
     */
    override fun dispose() {
        RecordingService.detachPreview()
    }
}

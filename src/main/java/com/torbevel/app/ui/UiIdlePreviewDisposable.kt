/*
 * Compose effect cleanup that marks preview setup disposed and passes its camera state holders to
 * unbindBound.
 */
package com.torbevel.app.ui

import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

class UiIdlePreviewDisposable(
    private val disposed: AtomicBoolean,
    private val provider: MutableState<ProcessCameraProvider?>,
    private val boundPreview: MutableState<Preview?>
) : DisposableEffectResult {
    override fun dispose() {
        // Set first, so code sharing this flag sees disposal before unbindBound runs.
        disposed.set(true)
        unbindBound(provider, boundPreview)
    }
}

package com.torbevel.app.ui

import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

/**
 * Removes the preview stream state observer when the effect leaves the composition.
 */
class PreviewDisposable(
    private val previewView: PreviewView,
    private val observer: Observer<PreviewView.StreamState>
) : DisposableEffectResult {
    /**
     * Only this exact observer instance is removed; other observers on the stream state stay
     * registered.
     */
    override fun dispose() {
        previewView.previewStreamState.removeObserver(observer)
    }
}

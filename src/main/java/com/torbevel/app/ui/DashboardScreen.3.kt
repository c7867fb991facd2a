package com.torbevel.app.ui

import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.atomic.AtomicBoolean

// Camera idle-preview handling: binds a preview to the activity lifecycle
// and releases it on dispose. Returns true when binding failed.
@Composable
private fun UiIdlePreviewEffect(previewView: PreviewView, retryKey: Any?): Boolean {
    val context = LocalContext.current
    // Binding needs a ComponentActivity as lifecycle owner; any other context reports failure.
    val activity = context as? ComponentActivity
    var failed by remember { mutableStateOf(false) }
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val boundPreview = remember { mutableStateOf<Preview?>(null) }
    // A plain flag rather than state: onDispose sets it, and the effect reads it after resuming.
    val disposed = remember { AtomicBoolean(false) }

    LaunchedEffect(activity, retryKey) {
        if (activity == null) {
            failed = true
            return@LaunchedEffect
        }
        // A change of retryKey restarts this effect, so the earlier preview is released first and
        // never stays bound next to the new one.
        unbindBound(provider, boundPreview)
        try {
            val p = context.awaitCameraProvider()
            val preview =
                Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }
            p.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            // The effect was disposed while waiting for the provider: release right away.
            if (disposed.get()) {
                runCatching { p.unbind(preview) }
                return@LaunchedEffect
            }
            // Stored only after a successful bind to a live effect, so onDispose unbinds exactly
            // what is bound.
            provider.value = p
            boundPreview.value = preview
            failed = false
        } catch (_: Throwable) {
            failed = true
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            disposed.set(true)
            unbindBound(provider, boundPreview)
        }
    }
    return failed
}

private fun unbindBound(
    provider: MutableState<ProcessCameraProvider?>,
    boundPreview: MutableState<Preview?>
) {
    val p = provider.value
    val pr = boundPreview.value
    // Unbind errors are swallowed; both slots are cleared either way.
    if (p != null && pr != null) runCatching { p.unbind(pr) }
    provider.value = null
    boundPreview.value = null
}

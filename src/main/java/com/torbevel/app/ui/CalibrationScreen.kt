/*
 * Shows a calibration screen with a live back-camera preview and a thirds grid, so the phone can
 * be aimed before recording starts. CalibrationScreen watches the recording state and calls onExit
 * once it is no longer Idle, and lays out instruction texts around a box that holds CameraPreview.
 * CameraPreview binds the camera in a LaunchedEffect keyed by a retry counter, keeps the bound
 * provider in Compose state, and unbinds it when it leaves composition. An AtomicBoolean shared by
 * both effects lets a bind that finishes after disposal undo itself. GridOverlay draws on top of
 * the preview.
 */
package com.torbevel.app.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.ui.theme.SonicColors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Calibration before recording: mount and aim the phone.
 * Leaves the screen as soon as a recording is no longer idle.
 */
@Composable
fun CalibrationScreen(
    recordingState: RecordingState,
    onExit: () -> Unit,
) {
    // Keyed on recordingState, so it reruns on each state change; a state that is already non-idle
    // on first composition exits at once.
    LaunchedEffect(recordingState) {
        if (recordingState !is RecordingState.Idle) onExit()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "将手机固定，镜头对准卧室楼顶墙面/天花板",
            color = SonicColors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "调整支架位置与角度，使画面覆盖噪声来源方向的墙面；网格辅助线用于对齐水平与垂直。",
            color = SonicColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // weight(1f) gives the preview all the height left after the three texts and their
        // spacing.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, SonicColors.surfaceBorder, RoundedCornerShape(16.dp))
                .background(Color.Black),
        ) {
            CameraPreview(modifier = Modifier.fillMaxSize())
        }

        Text(
            text = "确认取景后返回仪表盘开始录像；录像过程中不可进入本页。",
            color = SonicColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun CameraPreview(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Lifecycle owner for binding; any context that is not a ComponentActivity yields null, which
    // becomes an error message rather than a crash.
    val lifecycleOwner = context as? ComponentActivity
    var error by remember { mutableStateOf<String?>(null) }
    // The retry button increments this, which restarts the LaunchedEffect below and reruns the
    // whole bind sequence.
    var retryKey by remember { mutableIntStateOf(0) }
    // Remembered so the same view and its surface provider survive recompositions; AndroidView's
    // factory returns this instance.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    var cameraProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Set in onDispose and checked after binding, because the effect coroutine may finish binding
    // after the composable has already left.
    val disposed = remember { AtomicBoolean(false) }

    LaunchedEffect(retryKey) {
        if (lifecycleOwner == null) {
            error = "无法获取宿主 Activity"
            return@LaunchedEffect
        }
        try {
            val provider = context.awaitCameraProvider()
            val preview = Preview.Builder().build().apply {
                surfaceProvider = previewView.surfaceProvider
            }
            // Clears any earlier bindings on this provider, such as those from a previous attempt,
            // before binding the preview use case.
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            // If disposal happened while binding was in progress, cameraProvider was still null
            // when onDispose ran, so the unbind must happen here instead.
            if (disposed.get()) {
                provider.unbindAll()
                return@LaunchedEffect
            }
            cameraProvider = provider
            // Clears a message left by an earlier failed attempt, so the overlay and retry button
            // disappear.
            error = null
        } catch (t: Throwable) {
            // Any failure, whether in obtaining the provider or in binding, is shown with its
            // exception message or, if that is null, its class name.
            error = "相机暂不可用：${t.message ?: t.javaClass.simpleName}"
        }
    }

    // Keyed on Unit, so it runs only once; cleanup happens on leaving composition, not on retries.
    DisposableEffect(Unit) {
        onDispose {
            disposed.set(true)
            // runCatching keeps a failing unbind from throwing out of disposal.
            runCatching {
                cameraProvider?.unbindAll()
            }
            cameraProvider = null
        }
    }

    Box(modifier = modifier) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { previewView },
        )
        // Drawn after AndroidView so the grid sits on top of the preview.
        GridOverlay()
        if (error != null) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // error is a delegated var, so the null check above does not smart-cast it, and it
                // needs !! here.
                Text(text = error!!, color = Color.White)
                Spacer(Modifier.height(8.dp))
                Button(onClick = { retryKey++ }) { Text("重试") }
            }
        }
    }
}

@Composable
private fun GridOverlay(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // One dp converted to pixels for the current density, so the lines keep the same physical
        // width on every screen.
        val stroke = 1.dp.toPx()
        val c = Color.White.copy(alpha = 0.6f)
        val w = size.width
        val h = size.height
        // Rule-of-thirds lines
        for (i in 1..2) {
            drawLine(
                color = c,
                start = Offset(w * i / 3f, 0f),
                end = Offset(w * i / 3f, h),
                strokeWidth = stroke,
            )
            drawLine(
                color = c,
                start = Offset(0f, h * i / 3f),
                end = Offset(w, h * i / 3f),
                strokeWidth = stroke,
            )
        }
    }
}

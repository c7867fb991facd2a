package com.torbevel.app.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Observer
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.core.record.RecordingService
import com.torbevel.app.ui.theme.MonoText
import com.torbevel.app.ui.theme.SonicColors
import kotlinx.coroutines.delay

// 实时画面预览窗（160x90dp）。
// - RecordingService 驱动时（Starting / Recording / Paused），把本 PreviewView 的
//   surfaceProvider 挂到 service 上，并显示"实时"标签。
// - 其它时候由 UiIdlePreviewEffect 以 UI 自己的方式绑定预览。
//
// 不可用时的占位：
//   1. 无相机权限 → 占位"预览不可用\n点击授权相机"，点击 → onRequestCamera
//   2. service 驱动但 2 秒内 PreviewView 仍未出帧 → 占位"预览未就绪"
//   3. 空闲时 UI 预览绑定失败 → 占位"预览不可用"
// clickable 只挂在权限未授予分支的占位上。
@Composable
private fun PreviewWindow(
    state: RecordingState,
    cameraGranted: Boolean,
    onRequestCamera: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the same view instance, and its surfaceProvider, survives recomposition and is
    // shared by the service and idle paths.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.PERFORMANCE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    val serviceDriven = state is RecordingState.Starting ||
        state is RecordingState.Recording ||
        state is RecordingState.Paused

    // PreviewView 是否已真正出帧。
    var streaming by remember { mutableStateOf(false) }
    DisposableEffect(previewView) {
        val observer = Observer<PreviewView.StreamState> { streamState ->
            streaming = streamState == PreviewView.StreamState.STREAMING
        }
        // observeForever has no lifecycle to end it, so the observer must be removed in onDispose;
        // keyed on the remembered view, it registers once.
        previewView.previewStreamState.observeForever(observer)
        onDispose { previewView.previewStreamState.removeObserver(observer) }
    }
    // 2 秒窗：service 驱动但 PreviewView 本身还没出第一帧 → 视为"预览未
    // 就绪"。已 streaming → 看到画面了，未就绪占位不再显示。
    var notReady by remember { mutableStateOf(false) }
    // Restarting on either key clears notReady first, so a stale placeholder never carries over;
    // if frames arrive within 2 seconds the effect is cancelled before notReady is set.
    LaunchedEffect(streaming, serviceDriven) {
        if (!streaming && serviceDriven) {
            notReady = false
            delay(2_000)
            notReady = true
        } else {
            notReady = false
        }
    }

    // 叠加占位层（同一个 Box 子元素）：不可用时盖在 PreviewView 上方。
    Box(
        modifier = Modifier
            .size(width = 160.dp, height = 90.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF0D1526))
            .border(1.dp, SonicColors.GlassBorder, RoundedCornerShape(10.dp))
            .semantics { contentDescription = "实时画面" },
        contentAlignment = Alignment.TopStart,
    ) {
        // Always composed first, so any placeholder declared after it draws on top.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )
        if (!cameraGranted) {
            PlaceholderOverlay(
                text = "预览不可用\n点击授权相机",
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onRequestCamera)
                    .semantics { contentDescription = "授权相机以显示实时画面" },
            )
        } else if (serviceDriven) {
            // Keyed on the state type, not the state value, so the service surface is re-attached
            // only when moving between Starting, Recording and Paused, not on every update within
            // one state.
            LaunchedEffect(state::class) {
                RecordingService.attachPreview(previewView.surfaceProvider)
            }
            // Runs its dispose when this branch leaves composition (state stops being
            // service-driven, camera permission is lost, or the window goes away), so the service
            // stops rendering into this PreviewView.
            DisposableEffect(Unit) {
                onDispose { RecordingService.detachPreview() }
            }
            // 未就绪占位按"PreviewView 是否真正产出帧"决定，见上面 streaming 的说明。
            Text(
                text = "实时",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(SonicColors.RecRed.copy(alpha = 0.25f))
                    .padding(horizontal = 3.dp, vertical = 1.dp),
                color = SonicColors.RecText,
                style = MonoText.label.copy(fontWeight = FontWeight.Bold),
            )
            if (notReady) {
                PlaceholderOverlay("预览未就绪")
            }
        } else {
            // 空闲时由 UI 自己绑定预览；状态类型变化时重新尝试。
            val bindFailed = UiIdlePreviewEffect(previewView, state::class)
            if (bindFailed) {
                PlaceholderOverlay("预览不可用")
            }
        }
    }
}

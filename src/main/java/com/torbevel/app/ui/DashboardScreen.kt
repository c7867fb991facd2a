/*
 * Renders the dashboard screen that starts and stops recording, shows live decibel readings and a
 * camera preview, and links to the other screens. DashboardScreen gets the recording state and
 * permission status from its caller and reads the settings and storage singletons. It collects the
 * service's live dB flows only while visible and runs three effects: a 10 s directory rescan, a 1
 * s clock for the elapsed-time label, and a transition watcher for haptics and snackbars. The
 * status strip hosts PreviewWindow, which attaches its PreviewView to the recording service or,
 * when no recording is active, binds its own back-camera preview through UiIdlePreviewEffect and
 * unbindBound. LiveDbForegroundTracking holds live metering under the "dashboard" tag while the
 * activity is started, and CompactDbRow turns readings into a number, a glow that pulses at or
 * above the threshold, and a sparkline.
 */
package com.torbevel.app.ui

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.core.record.RecordingService
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.core.storage.StorageManager
import com.torbevel.app.ui.components.EntryTile
import com.torbevel.app.ui.components.OrbButton
import com.torbevel.app.ui.theme.SonicColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import android.content.Context
import androidx.compose.ui.text.style.TextAlign
import androidx.camera.lifecycle.awaitInstance
import kotlinx.coroutines.flow.StateFlow
import com.torbevel.app.ui.theme.MonoText
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.torbevel.app.ui.components.GlassCard
import com.torbevel.app.ui.theme.LocalReducedMotion
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.torbevel.app.core.model.AppSettings
import com.torbevel.app.core.model.DbSample
import com.torbevel.app.core.monitor.LiveDbMonitor
import androidx.compose.ui.text.style.TextOverflow
import com.torbevel.app.ui.components.PulsingDot
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.sp
import com.torbevel.app.ui.components.DbSparkline
import java.util.Locale

/**
 * Callers own every recording and permission action; the screen only reports clicks through the
 * callbacks. eventsTotal and newEventCount come from outside, while retained-segment and report
 * counts are computed here.
 */
@Composable
internal fun DashboardScreen(
    permissionUi: PermissionUi,
    recordingState: RecordingState,
    eventsTotal: Int,
    newEventCount: Int,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onNavigate: (Screen) -> Unit,
    onRequestPermission: (String) -> Unit,
    onRequestBattery: () -> Unit
) {
    val ctx = LocalContext.current
    // Remembered so the singleton lookup runs once when the screen enters composition, not on
    // every recomposition.
    val storage = remember { StorageManager.get(ctx) }
    val settingsRepo = remember { SettingsRepository.get(ctx) }
    // Starts from settingsRepo.current so the threshold and offset show real values on the first
    // frame, before the flow emits.
    val settings by settingsRepo.settings.collectAsState(settingsRepo.current)

    // 重要：麦克风实时采样，以在前台实时显示分贝。
    LiveDbForegroundTracking(permissionUi.audioGranted)

    // 仅在可见时订阅 StateFlows。
    val liveDb by collectWhenVisible(RecordingService.liveDb)
    val history by collectWhenVisible(RecordingService.liveDbHistory)
    // Plain state holders handed to the background rescan and read by the tiles through intValue;
    // both show 0 until the first scan completes.
    val retainedCount = remember { mutableIntStateOf(0) }
    val reportCount = remember { mutableIntStateOf(0) }

    // 重要：在 IO 调度程序上计数目录（不要阻塞主线程），
    // 并且每 10 秒仅刷新一次——段数是粗略的指示，而不是实时的。
    LaunchedEffect(recordingState) {
        // Keyed on recordingState, so a state change cancels this loop and starts a new one that
        // rescans at once instead of waiting out the rest of the 10 s. Here isActive is the
        // coroutine's flag, because the Boolean val of the same name is declared further down;
        // moving that val above this effect would shadow it.
        while (isActive) {
            // Only the scan runs on IO; the delay afterwards resumes on the effect's own
            // dispatcher.
            withContext(Dispatchers.IO) {
                // 重新扫描保留段与报告目录。
                refreshDashboardCounts(storage, retainedCount, reportCount)
            }
            delay(10_000)
        }
    }

    // 重要：1 Hz 时钟，驱动状态条上的相对时间标签。
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Also keyed on recordingState, so entering Recording refreshes nowMs immediately and the
    // elapsed label starts from the correct second.
    LaunchedEffect(recordingState) {
        while (isActive) {
            nowMs = System.currentTimeMillis()
            delay(1_000)
        }
    }

    val isStarting = recordingState is RecordingState.Starting
    // Paused counts as recording, so the orb keeps offering Stop while paused.
    val isRecording = recordingState is RecordingState.Recording || recordingState is RecordingState.Paused
    // True for Starting, Recording and Paused; Idle and Error are the only states in which a click
    // means start.
    val isActive = isStarting || isRecording

    // 重要：状态更改时的触感反馈 + Snackbar，只在真正的转换时触发，
    // 因此录制与暂停之间的切换不会打扰用户。
    val snackbar = remember { SnackbarHostState() }
    val haptic = LocalHapticFeedback.current
    // Initialised to the first state seen, so the effect's first run compares a state with itself
    // and fires nothing.
    var prevState by remember { mutableStateOf(recordingState) }
    LaunchedEffect(recordingState) {
        val prev = prevState
        // Updated before the suspending showSnackbar so that, if another state arrives and cancels
        // this run, the next run still compares against the correct previous state.
        prevState = recordingState
        when {
            // Only Starting→Recording announces a start; for example Recording→Paused→Recording
            // matches neither branch, and moves into or out of Error are silent.
            prev is RecordingState.Starting && recordingState is RecordingState.Recording -> {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // showSnackbar suspends until the message is dismissed or times out, so this
                // effect stays running until then.
                snackbar.showSnackbar("取证已开始")
            }
            (prev is RecordingState.Starting || prev is RecordingState.Recording || prev is RecordingState.Paused) &&
                recordingState is RecordingState.Idle -> {
                // Any active state falling to Idle announces a stop; Error→Idle does not.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                snackbar.showSnackbar("取证已停止，未完成段落将在后台处理")
            }
        }
    }

    // The Box wraps the scrolling column so the SnackbarHost can sit on top of it, pinned to the
    // bottom instead of scrolling with the content.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── 标题
            Text(
                "下次调解，让证据替你说话",
                color = SonicColors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.padding(start = 2.dp, top = 6.dp)
            )
            // 重要：未授予全部权限时显示权限引导。
            if (!permissionUi.allGranted) {
                // Shown only while some permission is missing; once all are granted, the card
                // leaves the layout.
                PermissionGuideCard(
                    ui = permissionUi,
                    onRequest = onRequestPermission,
                    onBattery = onRequestBattery
                )
            }

            // ── 1. 状态条，使用“现在”驱动相对时间标签
            StatusStrip(recordingState, nowMs, permissionUi.cameraGranted) {
                // Called from the preview placeholder when camera access is missing.
                onRequestPermission(Manifest.permission.CAMERA)
            }

            // ── 2. 带折线图的分贝行
            CompactDbRow(
                liveDb = liveDb?.dbEst,
                history = history,
                running = isActive,
                dbThreshold = settings.dbThreshold,
                dbOffset = settings.dbOffset,
                audioGranted = permissionUi.audioGranted
            ) {
                // Called from the microphone prompt that replaces the sparkline while audio access
                // is missing.
                onRequestPermission(Manifest.permission.RECORD_AUDIO)
            }

            // ── 3. 录制按钮
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Starting is checked first; isRecording also covers Paused, so a paused session
                // is labelled as stoppable.
                val orbLabel = when {
                    isStarting -> "启动中"
                    isRecording -> "停止取证"
                    else -> "开始录像"
                }
                // enabled = isRecording || allGranted keeps Stop reachable even if a permission is
                // revoked mid-recording, while Start, and the Starting state, need every
                // permission. A click during Starting goes to onStop because isActive includes
                // Starting.
                OrbButton(
                    text = orbLabel,
                    recording = isRecording,
                    enabled = isRecording || permissionUi.allGranted,
                    onClick = { if (isActive) onStop() else onStart() },
                    starting = isStarting
                )
                // 权限未齐全时提示无法开始录像。
                if (!permissionUi.allGranted) {
                    Text(
                        "完成上方授权与电池设置后才能开始录像",
                        modifier = Modifier.padding(top = 10.dp),
                        color = SonicColors.recLight,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // ── 4. 入口（事件、原始录像、报告、设置）
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // For example, eventsTotal 12 with newEventCount 3 gives "12 起 · 新 3"; with no new
                // events it is just "12 起".
                val eventSub = if (newEventCount > 0) "$eventsTotal 起 · 新 $newEventCount" else "$eventsTotal 起"
                // Every tile uses weight(1f), so each row splits its width evenly whatever the
                // text length.
                EntryTile("已侦测到噪声事件", eventSub, "已侦测到噪声事件", modifier = Modifier.weight(1f)) { onNavigate(Screen.Events) }
                // retainedCount changes only after a rescan, so this figure can trail storage by
                // up to 10 s, like the report count below.
                EntryTile("原始录像", "未触发事件的段落 · ${retainedCount.intValue} 段", "原始录像", modifier = Modifier.weight(1f)) { onNavigate(Screen.RawSegments) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                EntryTile("生成报告", "声纹+影像 · ${reportCount.intValue} 份", "生成报告", modifier = Modifier.weight(1f)) { onNavigate(Screen.Report) }
                EntryTile("设置", "阈值 ${settings.dbThreshold}dB · 采样与保存", "设置", modifier = Modifier.weight(1f)) { onNavigate(Screen.Settings) }
            }

            // ── 5. 使用建议
            Text(
                "建议：手机保持插电、屏幕常亮，并使用支架固定机位，以保障 7×24 小时连续取证。",
                modifier = Modifier.padding(horizontal = 2.dp),
                color = SonicColors.textTertiary,
                style = MaterialTheme.typography.bodySmall
            )
            // Trailing gap so the advice text does not sit flush against the end of the scroll
            // area.
            Spacer(Modifier.size(8.dp))
        }
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
    }
}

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
    // Remembered so the same PreviewView, and therefore the same surfaceProvider, survives
    // recomposition; both the service attach and the idle binding target it.
    val previewView = remember {
        PreviewView(context).apply {
            // PERFORMANCE lets CameraX render through a SurfaceView where it can; FILL_CENTER
            // crops the frame to fill the 160×90 box.
            implementationMode = PreviewView.ImplementationMode.PERFORMANCE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    // These are the states in which the service owns the camera; Idle and Error fall through to
    // the idle-binding branch.
    val serviceDriven = state is RecordingState.Starting ||
        state is RecordingState.Recording ||
        state is RecordingState.Paused

    // PreviewView 是否已真正出帧。
    var streaming by remember { mutableStateOf(false) }
    // Keyed on the remembered view, so the observer is registered once. observeForever is not tied
    // to any lifecycle owner, so the handler built by PreviewDisposable is the only place this
    // registration can end.
    DisposableEffect(previewView) {
        val observer = Observer<PreviewView.StreamState> { streamState ->
            streaming = streamState == PreviewView.StreamState.STREAMING
        }
        previewView.previewStreamState.observeForever(observer)
        PreviewDisposable(previewView, observer)
    }
    // 2 秒窗：service 驱动但 PreviewView 本身还没出第一帧 → 视为"预览未
    // 就绪"。已 streaming → 看到画面了，未就绪占位不再显示。
    var notReady by remember { mutableStateOf(false) }
    // Example: the service starts with no frame yet, so the flag is cleared and then set after 2
    // s. If STREAMING arrives at 1.5 s, the key change cancels the delay and the else branch
    // clears the flag. Leaving the service-driven states also clears it.
    LaunchedEffect(streaming, serviceDriven) {
        if (!streaming && serviceDriven) {
            // Reset first so an earlier timeout does not show the placeholder during the new 2 s
            // grace period.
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
            .border(1.dp, SonicColors.glassBorder, RoundedCornerShape(10.dp))
            .semantics { contentDescription = "实时画面" },
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory returns the remembered view, so AndroidView never creates a second
        // PreviewView.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )
        // Permission is checked before state, so a missing camera grant covers the preview even
        // while recording.
        if (!cameraGranted) {
            PlaceholderOverlay(
                text = "预览不可用\n点击授权相机",
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onRequestCamera)
                    .semantics { contentDescription = "授权相机以显示实时画面" },
            )
        } else if (serviceDriven) {
            // Keyed on the state's class, so moving between Starting, Recording and Paused
            // reattaches the surface, while recompositions within one state do not.
            LaunchedEffect(state::class) {
                RecordingService.attachPreview(previewView.surfaceProvider)
            }
            // Keyed on Unit inside this branch, so it starts when the branch is entered. Its
            // handler from PreviewDetachDisposable runs when the state leaves the service-driven
            // set, the camera grant is lost, or the window leaves composition.
            DisposableEffect(Unit) { PreviewDetachDisposable() }
            // 未就绪占位按"PreviewView 是否真正产出帧"决定，见上面 streaming 的说明。
            Text(
                text = "实时",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(SonicColors.recRed.copy(alpha = 0.25f))
                    .padding(horizontal = 3.dp, vertical = 1.dp),
                color = SonicColors.recText,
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

// Camera idle-preview handling: binds a preview to the activity lifecycle
// and releases it on dispose. Returns true when binding failed.
@Composable
private fun UiIdlePreviewEffect(previewView: PreviewView, retryKey: Any?): Boolean {
    val context = LocalContext.current
    // bindToLifecycle needs a LifecycleOwner; a context that is not a ComponentActivity is
    // reported as a failure instead.
    val activity = context as? ComponentActivity
    var failed by remember { mutableStateOf(false) }
    // Holds what is currently bound so the next retry, or disposal, can unbind exactly that use
    // case.
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val boundPreview = remember { mutableStateOf<Preview?>(null) }
    // Not Compose state: it is only checked inside the effect, and changes to it need no
    // recomposition.
    val disposed = remember { AtomicBoolean(false) }

    // Reruns when the activity or retryKey changes. Each run first drops the previous binding,
    // then awaits the provider and binds a fresh back-camera Preview.
    LaunchedEffect(activity, retryKey) {
        if (activity == null) {
            failed = true
            return@LaunchedEffect
        }
        // Without this, the old Preview would stay bound to the activity alongside the new one
        // after a retry.
        unbindBound(provider, boundPreview)
        try {
            // Suspends until CameraX is initialised; the composable can leave composition during
            // this wait, which the disposed check below handles.
            val p = context.awaitCameraProvider()
            val preview =
                Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }
            // Binding to the activity means CameraX also stops this preview whenever the activity
            // stops, independently of this composable.
            p.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            // The effect was disposed while waiting for the provider: release right away.
            if (disposed.get()) {
                runCatching { p.unbind(preview) }
                return@LaunchedEffect
            }
            // Stored only after a successful bind, so unbindBound only ever sees a provider and a
            // Preview that were bound together.
            provider.value = p
            boundPreview.value = preview
            failed = false
        } catch (_: Throwable) {
            failed = true
        }
    }

    // Keyed on Unit, so its disposal runs only when this composable leaves composition, not on
    // each retry.
    DisposableEffect(Unit) { UiIdlePreviewDisposable(disposed, provider, boundPreview) }
    // failed is Compose state, so the caller recomposes and shows or hides its placeholder when a
    // bind fails or a later retry succeeds.
    return failed
}

/**
 * Releases whatever the idle preview last bound; runCatching swallows unbind errors so a stale
 * provider cannot block a rebind.
 */
internal fun unbindBound(
    provider: MutableState<ProcessCameraProvider?>,
    boundPreview: MutableState<Preview?>
) {
    val p = provider.value
    val pr = boundPreview.value
    // If either holder is null nothing is unbound, but both holders are still cleared below.
    if (p != null && pr != null) runCatching { p.unbind(pr) }
    provider.value = null
    boundPreview.value = null
}

// Tinted fill plus outline behind the compact dB row; glow raises both alphas.
private fun DrawScope.drawCompactDbGlow(color: Color, glow: Float) {
    // Both rects cover the whole draw area with a 10 dp radius. For example, glow 0.55 gives fill
    // alpha 0.135 and outline alpha 0.3375, while glow 1 gives 0.18 and 0.45.
    val w = size.width
    val h = size.height
    val r = 10.dp.toPx()
    drawRoundRect(
        color = color.copy(alpha = 0.08f + 0.1f * glow),
        size = Size(w, h),
        cornerRadius = CornerRadius(r, r)
    )
    drawRoundRect(
        color = color.copy(alpha = 0.2f + 0.25f * glow),
        size = Size(w, h),
        cornerRadius = CornerRadius(r, r),
        style = Stroke(width = 1.dp.toPx())
    )
}

/**
 * Moves from 0.35 to 1 over 1200 ms and back, so one bright-and-dim cycle takes 2.4 s. With
 * reduced motion both ends are 0.55, so the value stays constant while the transition still runs.
 */
@Composable
private fun rememberDbPulse(): State<Float> {
    val reduceMotion = LocalReducedMotion.current
    val pulseInfinite = rememberInfiniteTransition(label = "dbPulse")
    return pulseInfinite.animateFloat(
        initialValue = if (reduceMotion) 0.55f else 0.35f,
        targetValue = if (reduceMotion) 0.55f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )
}

/**
 * Each permission row has its own request callback. The notification row appears only when
 * ui.notifRequired is true, and the battery row uses onBattery with the label 去设置 instead of the
 * default.
 */
@Composable
fun PermissionGuideCard(ui: PermissionUi, onRequest: (String) -> Unit, onBattery: () -> Unit) {
    GlassCard {
        Text("使用前授权", color = SonicColors.textPrimary, style = MaterialTheme.typography.titleMedium)
        Text("为保证 7×24 小时连续取证，需完成以下授权：", color = SonicColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        PermissionRow("相机权限", "持续录像，记录取证画面", ui.cameraGranted) {
            onRequest(Manifest.permission.CAMERA)
        }
        PermissionRow("麦克风权限", "录制并分析噪声音频", ui.audioGranted) {
            onRequest(Manifest.permission.RECORD_AUDIO)
        }
        if (ui.notifRequired) {
            PermissionRow("通知权限", "显示常驻前台录像通知（Android 13+）", ui.notifGranted) {
                onRequest(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        PermissionRow("忽略电池优化", "避免系统休眠中断录像，点击跳转系统设置", ui.batteryIgnored, "去设置", onBattery)
    }
}

// Permission row that draws a status dot, a title, a description,
// and either a granted label or an action button.
@Composable
private fun PermissionRow(name: String, desc: String, granted: Boolean, actionText: String = "授权", onAction: () -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Status dot: green when granted, red otherwise.
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (granted) SonicColors.dbGreen else SonicColors.recRed))
            Spacer(Modifier.size(8.dp))
            Text(name, style = MaterialTheme.typography.bodyMedium, color = SonicColors.textPrimary)
            // The weighted spacer pushes the status label or button to the right edge.
            Spacer(Modifier.weight(1f))
            // The button gets a 48 dp minimum height for a usable touch target, and its
            // description appends 授权 to the permission name.
            if (granted) Text("已授权", style = MaterialTheme.typography.bodySmall, color = SonicColors.dbGreen)
            else TextButton(
                onClick = onAction,
                modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = name + "授权" },
                colors = ButtonDefaults.textButtonColors(contentColor = SonicColors.cyanText)
            ) { Text(actionText) }
        }
        // Indented 16 dp, the 8 dp dot plus the 8 dp spacer, so the description lines up under the
        // name.
        Text(desc, style = MaterialTheme.typography.bodySmall, color = SonicColors.textSecondary, modifier = Modifier.padding(start = 16.dp))
    }
}

private fun settingsValue(settings: State<AppSettings>): AppSettings = settings.value

private fun liveDbValue(liveDb: State<DbSample>): DbSample = liveDb.value

private fun historyValue(history: State<List<DbSample>>): List<DbSample> = history.value

private fun retainedCountValue(retainedCount: MutableIntState): Int = retainedCount.intValue

private fun setRetainedCount(retainedCount: MutableIntState, value: Int) {
    retainedCount.intValue = value
}

private fun reportCountValue(reportCount: MutableIntState): Int = reportCount.intValue

private fun setReportCount(reportCount: MutableIntState, value: Int) {
    reportCount.intValue = value
}

private fun nowMsValue(nowMs: MutableLongState): Long = nowMs.longValue

private fun setNowMs(nowMs: MutableLongState, value: Long) {
    nowMs.longValue = value
}

private fun prevStateValue(prevState: MutableState<RecordingState>): RecordingState = prevState.value

private fun setPrevState(prevState: MutableState<RecordingState>, value: RecordingState) {
    prevState.value = value
}

/**
 * Holds live dB metering while the hosting Activity is started and releases it when stopped.
 * Returns immediately when the context is not a ComponentActivity.
 */
@Composable
private fun LiveDbForegroundTracking(audioGranted: Boolean) {
    val context = LocalContext.current
    // Without an activity there is no lifecycle to follow, so no metering is acquired at all.
    val activity = context as? ComponentActivity ?: return
    // Acquires once on entry, then again on each ON_START that follows an ON_STOP; every call uses
    // the same "dashboard" tag.
    DisposableEffect(activity) {
        LiveDbMonitor.acquire(context, "dashboard")
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> LiveDbMonitor.acquire(context, "dashboard")
                // ON_STOP releases "dashboard"; leaving the composition removes the observer and
                // releases it too (LiveDbForegroundDisposable).
                Lifecycle.Event.ON_STOP -> LiveDbMonitor.release("dashboard")
                else -> Unit
            }
        }
        // The activity and observer go to LiveDbForegroundDisposable, whose result is this
        // effect's disposal handler.
        activity.lifecycle.addObserver(observer)
        LiveDbForegroundDisposable(activity, observer)
    }
    // Reruns when audioGranted changes, so granting the microphone while the dashboard is open
    // acquires metering without waiting for the next ON_START; a change to false does nothing
    // here.
    LaunchedEffect(audioGranted) {
        if (audioGranted) LiveDbMonitor.acquire(context, "dashboard")
    }
}

// Recording status strip: state indicator, title line, optional detail text and the camera preview.
@Composable
private fun StatusStrip(
    state: RecordingState,
    nowMs: Long,
    cameraGranted: Boolean,
    onRequestCamera: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SonicColors.glass)
            .border(1.dp, SonicColors.glassBorder, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Weight 1 gives the text column all the width left after the fixed 160 dp preview.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // Only Recording gets the animated dot and REC label. Other states show a static
                // dot: amber for Starting and Paused, green for Idle, red for Error.
                when (state) {
                    is RecordingState.Recording -> {
                        PulsingDot(SonicColors.recRed, dotSize = 8.dp)
                        Text("REC", style = MonoText.label.copy(fontWeight = FontWeight.Bold), color = SonicColors.recText)
                    }
                    is RecordingState.Starting -> StatusDot(SonicColors.dbAmber)
                    is RecordingState.Paused -> StatusDot(SonicColors.dbAmber)
                    is RecordingState.Idle -> StatusDot(SonicColors.dbGreen)
                    is RecordingState.Error -> StatusDot(SonicColors.recRed)
                }
                // Used as a value with no else, so the compiler requires a branch for every
                // RecordingState subtype. The Recording duration is recomputed each second from
                // nowMs; for example, a segment started 65 000 ms earlier passes 65000 to
                // Fmt.duration.
                val title = when (state) {
                    is RecordingState.Recording -> "取证中 · " + Fmt.duration(nowMs - state.segmentStartEpochMs)
                    is RecordingState.Starting -> "启动中 · 绑定相机"
                    is RecordingState.Paused -> "已暂停（通知栏可继续）"
                    is RecordingState.Idle -> "空闲 · 待命"
                    is RecordingState.Error -> "出现问题，正在恢复"
                }
                // One line with an ellipsis keeps a long title from pushing into the preview;
                // Starting and Paused fall to the else colour.
                Text(
                    title,
                    style = MonoText.small.copy(fontWeight = FontWeight.Bold),
                    color = when (state) {
                        is RecordingState.Recording, is RecordingState.Error -> SonicColors.recText
                        is RecordingState.Idle -> SonicColors.textPrimary
                        else -> SonicColors.dbMid
                    },
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Only Idle and Error get a second line, and Error appends the time it happened to the
            // reworded message.
            when (state) {
                is RecordingState.Idle -> Text(
                    "未在录像。开始后将持续录像并自动分析噪声。",
                    style = MaterialTheme.typography.bodySmall,
                    color = SonicColors.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                is RecordingState.Error -> Text(
                    friendlyErrorMessage(state.message) + "（发生于 " + Fmt.dateTime(state.atEpochMs) + "）",
                    style = MaterialTheme.typography.bodySmall,
                    color = SonicColors.recText,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                else -> Unit
            }
        }
        // The preview sits to the right and sizes itself at 160×90 dp.
        PreviewWindow(state, cameraGranted, onRequestCamera)
    }
}

/**
 * Same 8 dp circle as the permission rows' status dot.
 */
@Composable
private fun StatusDot(color: Color) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}

// Compact decibel readout row: the live level, its threshold and offset, and a prompt to grant
// microphone access.
@Composable
private fun CompactDbRow(
    liveDb: Double?,
    history: List<DbSample>,
    running: Boolean,
    dbThreshold: Int,
    dbOffset: Int,
    audioGranted: Boolean,
    onRequestAudio: () -> Unit,
) {
    val reduced = LocalReducedMotion.current
    val pulse by rememberDbPulse()
    // dbColor derives the colour from the level; with no reading, the neutral border colour is
    // used.
    val color = if (liveDb != null) SonicColors.dbColor(liveDb) else SonicColors.surfaceBorder
    // The comparison is inclusive: with threshold 55, a reading of 55.0 already counts as over.
    val over = liveDb != null && liveDb >= dbThreshold
    // Only pulse when over threshold and motion is allowed; otherwise a
    // steady soft 0.55 glow.
    val glow = if (over && !reduced) pulse else 0.55f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SonicColors.surface)
            .border(1.dp, SonicColors.surfaceBorder, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // LEFT: pulsing glow behind the LIVE dB number only.
        Column(horizontalAlignment = Alignment.Start) {
            // The glow is drawn behind this box only, so its area follows the number text plus the
            // 8/2 dp padding.
            Box(
                Modifier
                    .drawBehind { drawCompactDbGlow(color, glow) }
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .semantics {
                        // The spoken text uses the same one-decimal format as the display; for
                        // example, 62.34 reads as 62.3, and Locale.CHINA keeps '.' as the
                        // separator.
                        contentDescription = if (liveDb != null) {
                            "当前估算声压 ${"%.1f".format(Locale.CHINA, liveDb)} 分贝"
                        } else {
                            "当前估算声压未知"
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        if (liveDb != null) "%.1f".format(Locale.CHINA, liveDb) else "--",
                        color = if (liveDb != null) color else SonicColors.textSecondary,
                        style = MonoText.large,
                    )
                    Text(
                        " dB",
                        color = SonicColors.textSecondary,
                        style = MonoText.label,
                        modifier = Modifier.padding(start = 2.dp, bottom = 4.dp),
                    )
                }
            }
            // The offset is only displayed here; this function never adds it to liveDb.
            Text(
                "阈值 $dbThreshold · 偏移 +$dbOffset",
                color = SonicColors.textTertiary,
                style = MonoText.label,
                modifier = Modifier.padding(start = 2.dp),
            )
        }
        // Sparkline ~40dp tall filling the remainder. NOT inside the pulse box.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 40.dp)
                .height(40.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Without audio permission, the sparkline is replaced by a clickable prompt that calls
            // onRequestAudio.
            if (!audioGranted) {
                Text(
                    text = "点击授权麦克风，查看实时声压",
                    color = SonicColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onRequestAudio)
                        .semantics { contentDescription = "授权麦克风以查看实时声压" }
                        .background(SonicColors.accent.copy(alpha = 0.08f))
                        .border(1.dp, SonicColors.accent.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .wrapContentHeight(Alignment.CenterVertically),
                )
            } else {
                // Drawn whenever audio is granted, whether or not history holds any samples.
                DbSparkline(history, dbThreshold, modifier = Modifier.fillMaxSize())
                // running comes from the recording state: a missing value while idle only shows
                // "--", while a missing value during recording also adds this small notice.
                if (liveDb == null && running) {
                    Text(
                        text = "实时监测不可用",
                        color = SonicColors.textSecondary,
                        fontSize = 8.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
        }
    }
}

/** Collects [flow] only while the screen is at least STARTED. */
@Composable
internal fun <T> collectWhenVisible(flow: StateFlow<T>): State<T> = flow.collectAsStateWithLifecycle()

/** Dimmed cover with a centred hint, drawn over an unavailable preview. */
@Composable
private fun PlaceholderOverlay(text: String, modifier: Modifier = Modifier) {
    // The fill is a semi-transparent version of the preview window's own background colour, so the
    // frame beneath shows through dimly.
    Box(modifier.fillMaxSize().background(Color(0xCC0D1526)), contentAlignment = Alignment.Center) {
        Text(text, color = SonicColors.textSecondary, style = MonoText.label, textAlign = TextAlign.Center)
    }
}

/** Plain-language wording for the service's error messages; the original stays in brackets. */
internal fun friendlyErrorMessage(message: String): String = when {
    // Matching is by prefix, so detail after a known phrase is kept. For example, a message
    // starting 相机尚未就绪 becomes 相机不可用（original message）, and unmatched messages pass through
    // unchanged.
    message.startsWith("相机绑定失败") || message.startsWith("相机尚未就绪") -> "相机不可用（$message）"
    // Segment-finalisation and segment-recording errors share one wording.
    message.startsWith("段封完成超时") || message.startsWith("段录像错误") || message.startsWith("分段录像异常") ->
        "录像段未能保存，稍后自动重试（$message）"
    else -> message
}

/**
 * Suspending wrapper used by UiIdlePreviewEffect so it can await CameraX without blocking the main
 * thread.
 */
internal suspend fun Context.awaitCameraProvider(): ProcessCameraProvider = ProcessCameraProvider.awaitInstance(this)

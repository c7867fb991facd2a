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

@Composable
fun DashboardScreen(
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
    val storage = remember { StorageManager.get(ctx) }
    val settingsRepo = remember { SettingsRepository.get(ctx) }
    // The repository's current value is the initial value, so the threshold and offset are right
    // on the first frame rather than defaults.
    val settings by settingsRepo.settings.collectAsState(settingsRepo.current)

    // 重要：麦克风实时采样，以在前台实时显示分贝。
    LiveDbForegroundTracking(permissionUi.audioGranted)

    // 仅在可见时订阅 StateFlows。
    val liveDb by collectWhenVisible(RecordingService.liveDb)
    val history by collectWhenVisible(RecordingService.liveDbHistory)
    var retainedCount by remember { mutableIntStateOf(0) }
    var reportCount by remember { mutableIntStateOf(0) }

    // 重要：在 IO 调度程序上计数目录（不要阻塞主线程），
    // 并且每 10 秒仅刷新一次——段数是粗略的指示，而不是实时的。
    LaunchedEffect(recordingState) {
        while (isActive) {
            withContext(Dispatchers.IO) {
                // 重新扫描录制与报告目录。
                retainedCount =
                    storage.recordingsDir().listFiles { _, n -> n.startsWith("notape_") && n.endsWith(".wav") }?.size ?: 0
                reportCount =
                    storage.reportsDir().listFiles { _, n -> n.endsWith(".zip") }?.size ?: 0
            }
            delay(10_000)
        }
    }

    // 重要：1 Hz 时钟，驱动状态条上的相对时间标签。
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarting on each state change resets the clock at once, so a relative label never shows a
    // stale "now" right after a transition.
    LaunchedEffect(recordingState) {
        while (isActive) {
            nowMs = System.currentTimeMillis()
            delay(1_000)
        }
    }

    val isStarting = recordingState is RecordingState.Starting
    val isRecording = recordingState is RecordingState.Recording || recordingState is RecordingState.Paused
    // This local shadows the coroutine `isActive` for the rest of the function. The loops above
    // still read the coroutine flag only because they are declared before this line, so moving
    // this declaration earlier would break their exit condition.
    val isActive = isStarting || isRecording

    // 重要：状态更改时的触感反馈 + Snackbar，只在真正的转换时触发，
    // 因此录制与暂停之间的切换不会打扰用户。
    val snackbar = remember { SnackbarHostState() }
    val haptic = LocalHapticFeedback.current
    var prevState by remember { mutableStateOf(recordingState) }
    LaunchedEffect(recordingState) {
        // Read the previous state before overwriting it. On first composition both values are
        // equal, so opening the screen mid-recording gives no haptic or snackbar. Recording↔Paused
        // matches neither branch, so it stays silent.
        val prev = prevState
        prevState = recordingState
        when {
            prev is RecordingState.Starting && recordingState is RecordingState.Recording -> {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // showSnackbar suspends until dismissed. A new state restarts this effect and
                // cancels the pending snackbar. prevState is already updated, so nothing is lost.
                snackbar.showSnackbar("取证已开始")
            }
            (prev is RecordingState.Starting || prev is RecordingState.Recording || prev is RecordingState.Paused) &&
                recordingState is RecordingState.Idle -> {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                snackbar.showSnackbar("取证已停止，未完成段落将在后台处理")
            }
        }
    }

    // The Box lets the snackbar float over the scrolling column at the bottom, not scroll with it.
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
                PermissionGuideCard(
                    permissionUi = permissionUi,
                    onRequestPermission = onRequestPermission,
                    onRequestBattery = onRequestBattery
                )
            }

            // ── 1. 状态条，使用“现在”驱动相对时间标签
            StatusStrip(recordingState, nowMs, permissionUi.cameraGranted) {
                // The status strip can request camera access on its own, separately from the
                // permission guide card.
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
                onRequestPermission(Manifest.permission.RECORD_AUDIO)
            }

            // ── 3. 录制按钮
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                val orbLabel = when {
                    isStarting -> "启动中"
                    isRecording -> "停止取证"
                    else -> "开始录像"
                }
                OrbButton(
                    label = orbLabel,
                    on = isRecording,
                    enabled = isRecording || permissionUi.allGranted,
                    onClick = { if (isActive) onStop() else onStart() },
                    busy = isStarting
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
                // The "new" part appears only when there are unseen events. Example: 12 total with
                // 3 new gives "12 起 · 新 3".
                val eventSub = if (newEventCount > 0) "$eventsTotal 起 · 新 $newEventCount" else "$eventsTotal 起"
                EntryTile("已侦测到噪声事件", eventSub, "已侦测到噪声事件", modifier = Modifier.weight(1f)) { onNavigate(Screen.Events) }
                EntryTile("原始录像", "未触发事件的段落 · $retainedCount 段", "原始录像", modifier = Modifier.weight(1f)) { onNavigate(Screen.RawSegments) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                EntryTile("生成报告", "声纹+影像 · $reportCount 份", "生成报告", modifier = Modifier.weight(1f)) { onNavigate(Screen.Report) }
                EntryTile("设置", "阈值 ${settings.dbThreshold}dB · 采样与保存", "设置", modifier = Modifier.weight(1f)) { onNavigate(Screen.Settings) }
            }

            // ── 5. 使用建议
            Text(
                "建议：手机保持插电、屏幕常亮，并使用支架固定机位，以保障 7×24 小时连续取证。",
                modifier = Modifier.padding(horizontal = 2.dp),
                color = SonicColors.textTertiary,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.size(8.dp))
        }
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
    }
}

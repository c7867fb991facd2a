/*
 * Lists the retained raw recording segments with play, share and delete actions, and shows a live
 * strip while a segment is being recorded. RawSegmentsScreen keeps the segment list and the raw
 * directory size as local Compose state, and refresh() reads both from StorageManager on the IO
 * dispatcher. refresh() runs whenever refreshTick changes (first composition, each ON_RESUME, each
 * confirmed delete) and from a five-second polling loop. A one-second ticker feeds the elapsed
 * time shown by RecordingNowStrip. Deleting takes two steps: a card only sets deleteTarget, and
 * the dialog's confirm button removes the file and bumps refreshTick.
 */
package com.torbevel.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.torbevel.app.core.model.RawSegment
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.core.record.RecordingService
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.core.storage.StorageManager
import com.torbevel.app.ui.components.ActionStyle
import com.torbevel.app.ui.components.GlassActionButton
import com.torbevel.app.ui.components.GlassCard
import com.torbevel.app.ui.components.PulsingDot
import com.torbevel.app.ui.theme.MonoText
import com.torbevel.app.ui.theme.SonicColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * 原始录像段管理：未触发事件的完整录像段，按保留时长滚动清理。
 */
@Composable
fun RawSegmentsScreen(
    onNavigateSettings: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one instance of each across recompositions, so the get lookups are not
    // repeated on every frame.
    val storage = remember { StorageManager.get(context) }
    val settingsRepo = remember { SettingsRepository.get(context) }
    // Starting from settingsRepo.current gives the first composition real settings before the flow
    // has emitted anything.
    val settings by settingsRepo.settings.collectAsState(settingsRepo.current)
    val scope = rememberCoroutineScope()
    val recordingState by RecordingService.state.collectAsState()
    // 实时计时器：每秒滴答，已录时长=now-段起始
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on recordingState, so each state change restarts the loop and updates nowMs at once
    // instead of up to a second later.
    LaunchedEffect(recordingState) {
        while (isActive) {
            nowMs = System.currentTimeMillis()
            delay(1_000L)
        }
    }

    // 显式状态，由 refreshTick 或静默轮询触发刷新
    var segments by remember { mutableStateOf<List<RawSegment>>(emptyList()) }
    // Used only by the idle "processing" hint to tell an empty directory from one that still holds
    // unfinished data.
    var pendingBytes by remember { mutableLongStateOf(0L) } // raw 目录大小
    var refreshTick by remember { mutableIntStateOf(0) }

    // 待删项
    var deleteTarget by remember { mutableStateOf<RawSegment?>(null) }

    // 回到前台时刷新
    val activity = context as? ComponentActivity
    // The cast yields null when the context is not a ComponentActivity; then no resume refresh
    // happens and only the five-second poll keeps the list current.
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshTick++
        }
        activity?.lifecycle?.addObserver(observer)
        onDispose { activity?.lifecycle?.removeObserver(observer) }
    }

    // 读取保留段与 raw 目录大小
    suspend fun refresh() {
        // Both storage reads run in one IO switch, and the state is written only after it returns.
        // The poll and a refreshTick refresh can overlap, and whichever finishes last sets the
        // list.
        val (segs, usage) = withContext(Dispatchers.IO) {
            storage.retainedSegments() to storage.usage()
        }
        segments = segs
        pendingBytes = usage.rawDirBytes
    }

    LaunchedEffect(refreshTick) {
        refresh()
    }
    // 静默轮询：每 5 秒刷新一次
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(5_000L)
            refresh()
        }
    }

    // Order matters. With rawRetainHours = 0 and three segments on disk, the first branch still
    // wins, so the hint replaces the whole list. Later branches apply only when the list is empty.
    val emptyHint: String? = when {
        settings.rawRetainHours <= 0 ->
            "保留时长已设为 0（立即删除），如需回看请到设置调大"
        segments.isEmpty() &&
            (recordingState is RecordingState.Starting || recordingState is RecordingState.Recording) ->
            "当前段录完后数秒内出现在这里，事件分析随后在后台完成"
        // Starting and Recording were handled above, so this covers an idle recorder with bytes
        // still in the raw directory. Example: 0 segments, Idle, 40 MB pending gives the
        // processing message.
        segments.isEmpty() && recordingState is RecordingState.Idle && pendingBytes > 0L ->
            "后台处理中（约 ${Fmt.bytes(pendingBytes)}），完成后自动出现，通常需 1~2 分钟"
        segments.isEmpty() -> "暂无保留的原始录像段"
        else -> null
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) {
        GlassCard {
                Text(
                    "原始录像",
                    color = SonicColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "未触发事件的完整录像段，按保留时长自动滚动清理。",
                    color = SonicColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "当前保留策略：${settings.rawRetainHours} 小时" +
                            if (settings.rawRetainHours <= 0) "（不保留）" else "",
                        color = SonicColors.cyan,
                        style = MonoText.small,
                    )
                    Spacer(Modifier.weight(1f))
                    TextButton(
                        onClick = onNavigateSettings,
                        modifier = Modifier.heightIn(min = 48.dp).semantics {
                            contentDescription = "调整保留策略"
                        },
                        colors = ButtonDefaults.textButtonColors(contentColor = SonicColors.cyanText),
                    ) { Text("调整") }
                }
            }
            // Copying the delegated state into a local val lets the `is` check smart-cast it for
            // RecordingNowStrip.
            val recording = recordingState
            if (recording is RecordingState.Recording) {
                RecordingNowStrip(recording, nowMs)
            }
            // Recomputed on each recomposition from the current list, so the header total follows
            // every refresh.
            val totalBytes = segments.sumOf { it.sizeBytes }
            Text(
                "共 ${segments.size} 段 · ${Fmt.bytes(totalBytes)}（新→旧）",
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                color = SonicColors.cyan,
                style = MonoText.small,
            )
            if (emptyHint != null) {
                EmptyHint(emptyHint)
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Lazy list keys must be unique. The file name identifies each card, so a card
                    // keeps its identity when refreshes reorder or shrink the list.
                    items(segments, key = { it.file.name }) { segment ->
                        RawSegmentCard(
                            segment = segment,
                            retainHours = settings.rawRetainHours,
                            onPlay = {
                                val uri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.fileprovider",
                                    segment.file,
                                )
                                val intent = Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, context.contentResolver.getType(uri))
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                try {
                                    // The authority packageName + ".fileprovider" has to match a
                                    // provider declared for the app, or getUriForFile throws.
                                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen player read
                                    // the content URI. If no app handles ACTION_VIEW, the user
                                    // gets a toast instead of a crash.
                                    context.startActivity(intent)
                                } catch (_: ActivityNotFoundException) {
                                    toast(context, "无法播放：未找到可用的播放器")
                                }
                            },
                            onShare = {
                                val uri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.fileprovider",
                                    segment.file,
                                )
                                val intent = Intent(Intent.ACTION_SEND)
                                    .setType(context.contentResolver.getType(uri))
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                context.startActivity(Intent.createChooser(intent, "分享"))
                            },
                            onDelete = { deleteTarget = segment },
                        )
                    }
                }
            }
    }

    // The local copy gives a stable non-null value for the dialog and for the delete coroutine,
    // which keeps running after deleteTarget is cleared.
    val seg = deleteTarget
    if (seg != null) {
        // Read during composition because composition locals cannot be read inside the onClick
        // lambda.
        val haptic = LocalHapticFeedback.current
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("删除录像段") },
            text = {
                Text(
                    "删除 ${Fmt.dateTime(seg.startEpochMs).substring(0, 16)} " +
                        "的录像段？删除后无法恢复（事件片段不受影响）。",
                )
            },
            confirmButton = {
                TextButton(
                    modifier = Modifier.semantics {
                        contentDescription = "确认删除"
                    },
                    onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    scope.launch {
                        // The dialog closes right away while the file is deleted on IO.
                        // refreshTick is bumped only after the delete returns, so the refresh does
                        // not read the file before it is gone.
                        withContext(Dispatchers.IO) { seg.file.delete() }
                        refreshTick++
                    }
                    deleteTarget = null
                },
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteTarget = null },
                ) { Text("取消") }
            },
        )
    }
}

/**
 * 录制中实时区：红色脉冲点 + 已录时长（每秒跳动精确到秒）+ 进度条。
 */
@Composable
private fun RecordingNowStrip(state: RecordingState.Recording, nowMs: Long) {
    // Renders only while recording, from the passed state and nowMs; it holds no timer of its own.
    GlassCard(modifier = Modifier.padding(top = 10.dp), strong = true) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PulsingDot(color = SonicColors.recRed, dotSize = 8.dp)
                Text(
                    "正在录制",
                    color = SonicColors.recText,
                    style = MonoText.small.copy(fontWeight = FontWeight.Bold),
                )
                Text(
                    state.segmentFile,
                    color = SonicColors.textSecondary,
                    style = MonoText.label,
                    maxLines = 1,
                )
            }
            // nowMs changes once a second, so elapsed time steps in whole ticks. Example: start
            // 10,000 ms, now 70,500 ms gives 60,500 ms.
            val elapsedMs = nowMs - state.segmentStartEpochMs
            Text(
                "已录 ${Fmt.duration(elapsedMs).padStart(2, ' ')} / 计划 ${Fmt.duration(state.plannedDurationMs)}",
                modifier = Modifier.padding(top = 6.dp),
                color = SonicColors.cyanText,
                style = MonoText.small.copy(fontWeight = FontWeight.Bold),
            )
            // Example: 150,000 of 300,000 ms gives 0.5. An overrun past the plan is clamped to 1,
            // and a start time ahead of the clock to 0.
            val progress = (elapsedMs.toFloat() / state.plannedDurationMs.toFloat()).coerceIn(0f, 1f)
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = SonicColors.cyan,
                trackColor = SonicColors.glassTrack,
            )
            Text(
                "本段录完即出现在下方（约需数秒封包）",
                modifier = Modifier.padding(top = 6.dp),
                color = SonicColors.textSecondary,
                fontSize = 10.sp,
            )
    }
}

/**
 * One card per segment: the start time, a size pill, a remaining-retention pill, and three buttons
 * whose actions come from the caller.
 */
@Composable
private fun RawSegmentCard(
    segment: RawSegment,
    retainHours: Double,
    onPlay: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    GlassCard {
            Text(
                Fmt.dateTime(segment.startEpochMs).substring(0, 19),
                color = SonicColors.cyanText,
                style = MonoText.time,
            )
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MetaPill("大小", Fmt.bytes(segment.sizeBytes))
                MetaPill("保留", remainText(segment, retainHours))
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button has weight 1f, so the three split the row width equally.
                GlassActionButton("播放", null, ActionStyle.Play, onPlay, Modifier.weight(1f))
                GlassActionButton("分享", null, ActionStyle.Normal, onShare, Modifier.weight(1f))
                GlassActionButton("删除", null, ActionStyle.Danger, onDelete, Modifier.weight(1f))
            }
    }
}

/**
 * Turns the retention setting into a label for time left before cleanup, measured from the file's
 * last-modified time rather than startEpochMs.
 */
private fun remainText(segment: RawSegment, retainHours: Double): String {
    if (retainHours <= 0) return "已停用"
    // Fractional hours are allowed; 0.5 hours becomes 1,800,000 ms.
    val retainMs = (retainHours * 3_600_000).toLong()
    val remainMs = retainMs - (System.currentTimeMillis() - segment.file.lastModified())
    return when {
        // A file already older than the retention window shows as waiting for cleanup until
        // storage removes it.
        remainMs <= 0 -> "待清理"
        // Adding 1 rounds up to whole minutes. Example: 24 h retention and a file modified 23.5 h
        // ago leave 1,800,000 ms, which shows 31 minutes, and any remainder under 60,000 ms shows
        // 1 minute. Remainders of an hour or more show one decimal in hours.
        remainMs < 3_600_000L -> "剩余 ${remainMs / 60_000 + 1} 分钟"
        else -> "剩余 %.1f 小时".format(Locale.CHINA, remainMs / 3_600_000.0)
    }
}

@Composable
private fun MetaPill(label: String, value: String) {
    // Background is applied before padding, so the rounded fill includes the inner padding and
    // forms the pill behind the text.
    Text(
        "$label $value",
        modifier = Modifier
            .background(SonicColors.glass, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = SonicColors.textSecondary,
        style = MonoText.small,
    )
}

/** Centred hint that fills the rest of a list screen when it has nothing to show. */
@Composable
internal fun ColumnScope.EmptyHint(text: String) {
    // weight needs ColumnScope, which is why this is an extension; the box takes the leftover
    // height that the weighted LazyColumn would otherwise fill.
    Box(
        Modifier
            .weight(1f)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 24.dp),
            color = SonicColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

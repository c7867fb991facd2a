package com.torbevel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.ui.components.PulsingDot
import com.torbevel.app.ui.theme.MonoText
import com.torbevel.app.ui.theme.SonicColors

// Recording status strip: state indicator, title line, optional detail text and the camera preview.
@Composable
private fun StatusStrip(
    state: RecordingState,
    nowMs: Long,
    cameraGranted: Boolean,
    onRequestCamera: () -> Unit,
) {
    // The same shape is used for the clip and the border, so the background and the outline follow
    // the same rounded corners.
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
        // Weight 1 makes the text column take the leftover width, so PreviewWindow keeps its own
        // size.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                when (state) {
                    is RecordingState.Recording -> {
                        // Size 8.dp matches StatusDot, so the indicator does not shift when
                        // switching into or out of recording.
                        PulsingDot(SonicColors.recRed, size = 8.dp)
                        Text("REC", style = MonoText.label.copy(fontWeight = FontWeight.Bold), color = SonicColors.recText)
                    }
                    is RecordingState.Starting -> StatusDot(SonicColors.dbAmber)
                    is RecordingState.Paused -> StatusDot(SonicColors.dbAmber)
                    is RecordingState.Idle -> StatusDot(SonicColors.dbGreen)
                    is RecordingState.Error -> StatusDot(SonicColors.recRed)
                }
                // The duration counts from the current segment's start, not the whole session. It
                // only advances when the caller recomposes with a newer nowMs. For example, nowMs
                // − segmentStartEpochMs = 65000 passes 65000 ms to Fmt.duration.
                val title = when (state) {
                    is RecordingState.Recording -> "取证中 · " + Fmt.duration(nowMs - state.segmentStartEpochMs)
                    is RecordingState.Starting -> "启动中 · 绑定相机"
                    is RecordingState.Paused -> "已暂停（通知栏可继续）"
                    is RecordingState.Idle -> "空闲 · 待命"
                    is RecordingState.Error -> "出现问题，正在恢复"
                }
                // One line with ellipsis keeps the title level with the dot. Starting and Paused
                // fall through to dbMid.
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
            // Only Idle and Error add a detail line. Error allows three lines to fit the message
            // plus its timestamp.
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
        // The preview is shown in every state; it receives the camera permission and the request
        // callback.
        PreviewWindow(state, cameraGranted, onRequestCamera)
    }
}

@Composable
private fun StatusDot(color: Color) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}

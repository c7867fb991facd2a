package com.torbevel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.torbevel.app.ui.theme.SonicColors

/**
 * App 级更新弹窗：有待处理的更新时显示；下载进行中时按钮禁用，弹窗不可关闭。
 */
@Composable
fun UpdateDialogHost() {
    val context = LocalContext.current
    // With no pending update, nothing is drawn.
    val pending = UpdateCenter.pendingUpdate ?: return
    // Any non-null progress, including a negative one, counts as downloading. This disables both
    // buttons and the dismiss request.
    val downloading = UpdateCenter.downloadProgress != null

    AlertDialog(
        onDismissRequest = {
            if (!downloading) {
                // Outside taps and back presses close the dialog only when no download is running.
                UpdateCenter.dismissPending()
            }
        },
        title = { Text("发现新版本 v${pending.versionName}") },
        text = {
            Column {
                // Blank notes fall back to a generic message.
                Text(
                    text = pending.notes.ifBlank { "修复若干问题，优化使用体验" },
                    style = MaterialTheme.typography.bodyMedium,
                )
                val size = pending.sizeBytes
                // A null or zero size hides the size line entirely.
                if (size != null && size > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "更新包大小：${Fmt.bytes(size)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = SonicColors.TextSecondary,
                    )
                }
                // Read into a local so the null check smart-casts.
                val progress = UpdateCenter.downloadProgress
                if (progress != null) {
                    Spacer(Modifier.height(12.dp))
                    // A negative progress value means the percentage is unknown, so an
                    // indeterminate bar and a plain label are shown instead.
                    if (progress >= 0) {
                        // Progress is a percentage from 0 to 100, scaled to the bar's 0..1 range.
                        // For example, 45 becomes 0.45.
                        LinearProgressIndicator(
                            progress = { progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "下载中 $progress%",
                            style = MaterialTheme.typography.bodySmall,
                            color = SonicColors.TextSecondary,
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "下载中…",
                            style = MaterialTheme.typography.bodySmall,
                            color = SonicColors.TextSecondary,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { UpdateCenter.confirmUpdate(context.applicationContext, pending) },
                enabled = !downloading,
            ) { Text("确认更新") }
        },
        dismissButton = {
            TextButton(
                onClick = { UpdateCenter.dismissPending() },
                modifier = Modifier.padding(start = 8.dp),
                enabled = !downloading,
            ) {
                Text("稍后再说")
            }
        },
    )
}

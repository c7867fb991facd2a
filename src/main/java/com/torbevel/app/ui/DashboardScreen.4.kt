package com.torbevel.app.ui

import android.Manifest
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.torbevel.app.ui.components.GlassCard
import com.torbevel.app.ui.theme.LocalReducedMotion
import com.torbevel.app.ui.theme.SonicColors

// Tinted fill plus outline behind the compact dB row; glow raises both alphas.
private fun DrawScope.drawCompactDbGlow(color: Color, glow: Float) {
    val w = size.width
    val h = size.height
    val r = 10.dp.toPx()
    // With glow between 0.35 and 1, fill alpha runs 0.115 to 0.18 and outline alpha 0.2875 to
    // 0.45.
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

@Composable
private fun rememberDbPulse(): State<Float> {
    val reduceMotion = LocalReducedMotion.current
    val pulseInfinite = rememberInfiniteTransition(label = "dbPulse")
    // Each sweep takes 1200 ms and reverses, so a full pulse cycle lasts 2400 ms.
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
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so the row is shown
        // only when required.
        if (ui.notifRequired) {
            PermissionRow("通知权限", "显示常驻前台录像通知（Android 13+）", ui.notifGranted) {
                onRequest(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Battery optimisation is not a runtime permission, so this row calls onBattery instead of
        // onRequest.
        PermissionRow("忽略电池优化", "避免系统休眠中断录像，点击跳转系统设置", ui.batteryIgnored, "去设置", onBattery)
    }
}

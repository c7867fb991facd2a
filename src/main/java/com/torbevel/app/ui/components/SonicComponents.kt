/*
 * Compose building blocks for a sound-level capture screen: glass-style cards and buttons, a
 * pulsing status dot, a round capture button, a dB sparkline, a dB badge, an average/peak bar and
 * a segmented selector. Every color comes from SonicColors or SonicGradients. The animated pieces
 * read LocalReducedMotion to hold or freeze their motion. Geometry is computed inside drawBehind
 * or Canvas from the current parameters on every draw. Callers own all state and receive clicks
 * through callbacks; the only remembered state is the infinite transitions.
 */
package com.torbevel.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torbevel.app.core.model.DbSample
import com.torbevel.app.ui.theme.LocalReducedMotion
import com.torbevel.app.ui.theme.MonoText
import com.torbevel.app.ui.theme.SonicColors
import com.torbevel.app.ui.theme.SonicGradients
import java.util.Locale

/** 微玻璃卡：半透明底 + 细高光描边 + 圆角。 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    corner: Dp = 16.dp,
    strong: Boolean = false,
    padding: Dp = 16.dp,
    spacing: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is shared by clip and border so the fill and the 1dp stroke follow the same
    // rounded outline.
    val shape = RoundedCornerShape(corner)
    // Padding comes last in the chain, so it insets the content inside the border rather than
    // moving the border. Children are then separated by spacing.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (strong) SonicColors.glassStrong else SonicColors.surface)
            .border(1.dp, SonicColors.surfaceBorder, shape)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** 脉动圆点：外圈光晕透明度往复变化；减少动效时光晕透明度固定。 */
@Composable
fun PulsingDot(
    color: Color,
    modifier: Modifier = Modifier,
    dotSize: Dp = 8.dp,
    glowRadius: Dp = 14.dp,
) {
    val reduced = LocalReducedMotion.current
    // The alpha goes from 0.3 to 0.9 in 1200ms and back in reverse, so one full pulse takes
    // 2400ms.
    val infinite = rememberInfiniteTransition(label = "pulse")
    val alpha by infinite.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "a",
    )
    // With reduced motion the glow alpha is held at 0.65, which lies inside the animated range, so
    // the dot still looks lit.
    val a = if (reduced) 0.65f else alpha
    // The box is only dotSize wide. At the defaults the glow radius is glowRadius / 2 = 7dp, while
    // the box half-width is 4dp. drawBehind does not clip, so the halo spreads past the layout
    // bounds.
    Box(modifier.size(dotSize).drawBehind {
        drawCircle(color.copy(alpha = a), radius = glowRadius.toPx() / 2)
        // With no radius given, the circle is centered and takes half the smaller side, so the
        // solid dot exactly fills the box.
        drawCircle(color)
    })
}

/**
 * 圆形主按钮（Sonic · capture）。
 *  - 空闲：accent 外环 + accent 圆心。录制中：REC 环 + 圆角方块。启动中：旋转弧。
 *  - 外层 120dp；点击带无障碍标签。
 */
@Composable
fun OrbButton(
    text: String,
    recording: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    starting: Boolean = false,
) {
    val reduced = LocalReducedMotion.current
    val inf = rememberInfiniteTransition(label = "orb")
    // Both angles run linearly from 0 to 360 and restart at the end, giving continuous rotation.
    // The slow one takes 6000ms per turn and the fast one 1200ms.
    val slowAngle by inf.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "slow",
    )
    val fastAngle by inf.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "fast",
    )
    // The ring is tinted with the recording color while recording and with the accent color
    // otherwise, including while starting.
    val ringColor = if (recording) SonicColors.rec else SonicColors.accent
    Box(modifier = modifier.size(120.dp), contentAlignment = Alignment.Center) {
        // 旋转外环：启动中快转，录制中慢转，减少动效时不转。
        Box(Modifier.size(120.dp).drawBehind {
            val sw = 4.dp.toPx()
            // Starting takes precedence over recording when both are true. Reduced motion forces
            // the angle to 0 in every state.
            val rot = when {
                !reduced && starting -> fastAngle
                !reduced && recording -> slowAngle
                else -> 0f
            }
            rotate(rot) {
                // While starting, the ring is drawn at full opacity; in the idle and recording
                // states it is drawn at 0.9 alpha.
                if (starting) {
                    drawCircle(ringColor, style = Stroke(width = sw))
                } else {
                    drawCircle(ringColor.copy(alpha = 0.9f), style = Stroke(width = sw))
                }
            }
        })
        // This is a 96dp inner disk centered in the 120dp box, which leaves a 12dp band for the
        // ring. Clicks are disabled while starting, even when enabled is true. The text doubles as
        // the accessibility description.
        Column(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(SonicColors.surface)
                .border(1.dp, SonicColors.surfaceBorder, CircleShape)
                .clickable(enabled = enabled && !starting, onClick = onClick)
                .semantics { contentDescription = text }
                .padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 内核
            when {
                // Starting spinner: the arc is inset 3dp on each side, so a 26dp box gives a 20dp
                // arc box, and the 3dp stroke stays inside the bounds. Reduced motion shows a
                // static 270° arc starting at the top (-90°). Otherwise a 110° arc turns with
                // fastAngle.
                starting -> Box(Modifier.size(26.dp).drawBehind {
                    val sw = 3.dp.toPx()
                    if (reduced) {
                        drawArc(
                            color = SonicColors.accent,
                            startAngle = -90f, sweepAngle = 270f, useCenter = false,
                            topLeft = Offset(3.dp.toPx(), 3.dp.toPx()),
                            size = Size(size.width - 6.dp.toPx(), size.height - 6.dp.toPx()),
                            style = Stroke(width = sw, cap = StrokeCap.Round),
                        )
                    } else {
                        rotate(fastAngle) {
                            drawArc(
                                color = SonicColors.accent,
                                startAngle = -90f, sweepAngle = 110f, useCenter = false,
                                topLeft = Offset(3.dp.toPx(), 3.dp.toPx()),
                                size = Size(size.width - 6.dp.toPx(), size.height - 6.dp.toPx()),
                                style = Stroke(width = sw, cap = StrokeCap.Round),
                            )
                        }
                    }
                })
                // Recording core: a translucent 26dp rounded square with 10dp corners. On top sits
                // a solid square inset 4dp per side, 18dp across with 8dp corners.
                recording -> Box(Modifier.size(26.dp).drawBehind {
                    drawRoundRect(
                        SonicColors.rec.copy(alpha = 0.35f),
                        cornerRadius = CornerRadius(10.dp.toPx()),
                    )
                    drawRoundRect(
                        SonicColors.rec,
                        topLeft = Offset(4.dp.toPx(), 4.dp.toPx()),
                        size = Size(size.width - 8.dp.toPx(), size.height - 8.dp.toPx()),
                        cornerRadius = CornerRadius(8.dp.toPx()),
                    )
                })
                else -> Box(Modifier.size(24.dp).drawBehind {
                    // 半透明光晕 + accent 实心圆
                    drawCircle(
                        if (enabled) SonicColors.accent.copy(alpha = 0.3f) else Color.Transparent,
                        radius = 15.dp.toPx(),
                    )
                    drawCircle(
                        if (enabled) SonicColors.accent else SonicColors.textSecondary,
                        radius = 10.dp.toPx(),
                    )
                })
            }
            Text(
                text,
                modifier = Modifier.padding(top = 6.dp),
                color = when {
                    // The color is picked in priority order: starting, then disabled, then
                    // recording. A disabled button that is recording therefore shows the secondary
                    // color.
                    starting -> SonicColors.cyanText
                    !enabled -> SonicColors.textSecondary
                    recording -> SonicColors.recText
                    else -> SonicColors.textPrimary
                },
                style = MonoText.small.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}

/** 入口瓦片：玻璃边 + 标题 + 说明；命令式回调。 */
@Composable
fun EntryTile(
    title: String,
    subtitle: String,
    contentDesc: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The whole tile is one click target, at least 64dp tall. Its description comes from
    // contentDesc, not from the visible title.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(SonicColors.surface)
            .border(1.dp, SonicColors.surfaceBorder, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = contentDesc }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The title is limited to one line with default clipping and is greyed when disabled. The
        // subtitle is ellipsized and keeps its tertiary color in every state.
        Text(
            title,
            color = if (enabled) SonicColors.textPrimary else SonicColors.textSecondary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        Text(
            subtitle,
            color = SonicColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** dB 迷你折线（Canvas 手绘）。纵轴 20–90 dB，虚线为阈值。 */
@Composable
fun DbSparkline(
    history: List<DbSample>,
    thresholdDb: Int,
    modifier: Modifier = Modifier,
) {
    // Fixed height of 40dp. The empty semantics block gives the canvas no description.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .semantics(mergeDescendants = false) { /* 装饰图 */ },
    ) {
        val w = size.width
        val h = size.height
        val yMin = 20.0; val yMax = 90.0
        // This maps dB linearly so that 20 sits at the bottom (y = h) and 90 at the top (y = 0).
        // Values outside that range clamp to the edges. For example, with h = 40, 55 dB gives
        // (55-20)/70 = 0.5, so y = 20.
        fun yOf(v: Double): Float =
            (h * (1.0 - ((v - yMin) / (yMax - yMin)).coerceIn(0.0, 1.0))).toFloat()

        // With fewer than two samples, a faint line is drawn at mid-height and the function
        // returns early. This also guarantees that points is non-empty below.
        if (history.size < 2) {
            drawLine(SonicColors.textSecondary.copy(alpha = 0.35f),
                Offset(0f, h / 2f), Offset(w, h / 2f), strokeWidth = 1.dp.toPx())
            return@Canvas
        }
        val t0 = history.first().timeMs
        // x comes from each sample's time relative to the first sample. The span is at least 1ms,
        // so equal timestamps do not divide by zero.
        val tSpan = (history.last().timeMs - t0).coerceAtLeast(1L)
        // 折线抽稀至约 125 点。
        val step = (history.size / 125).coerceAtLeast(1)
        val points = ArrayList<Offset>(history.size / step + 2)
        for (i in history.indices step step) {
            val p = history[i]
            val x = ((p.timeMs - t0).toFloat() / tSpan) * w
            points.add(Offset(x, yOf(p.dbEst)))
        }

        val stroke = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
        }
        // 渐变填充到底部（增添密度感）
        val fill = Path().apply {
            addPath(stroke)
            lineTo(points.last().x, h); lineTo(points.first().x, h)
            close()
        }
        // The fill is drawn before the stroke so the line stays on top of the gradient.
        drawPath(fill, SonicGradients.accent)
        drawPath(stroke, SonicColors.accent, style = Stroke(width = 1.5f.dp.toPx()))

        // 阈值虚线
        val ty = yOf(thresholdDb.toDouble())
        // The dash pattern is 6dp on and 4dp off, repeating across the full width.
        drawLine(SonicColors.textTertiary.copy(alpha = 0.7f),
            Offset(0f, ty), Offset(w, ty), strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())))
    }
}

/** dB 徽章（胶囊）：带单位与“估算”标注。 */
@Composable
fun DbBadge(db: Double, modifier: Modifier = Modifier) {
    // Badge and border tints derive from dbColor(db). The value is formatted to one decimal with
    // Locale.CHINA, so 63.46 shows as "63.5". RoundedCornerShape(50) means 50 percent corners,
    // which makes a pill.
    val c = SonicColors.dbColor(db)
    Text(
        "▲ ${String.format(Locale.CHINA, "%.1f", db)} dB（估算）",
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(c.copy(alpha = 0.12f))
            .border(1.dp, c.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = c,
        style = MonoText.small.copy(fontWeight = FontWeight.Bold),
    )
}

/** 平均 / 峰值进度条：底轨 + 平均值填充 + 峰值标记。 */
@Composable
fun AvgPeakBar(avgDb: Double, peakDb: Double, modifier: Modifier = Modifier) {
    // This maps 25 dB to 0 and 90 dB to 1, so 57.5 dB gives 32.5 / 65 = 0.5. The lower clamp of
    // 0.02 keeps a sliver visible even for quiet values.
    fun fraction(v: Double): Float = ((v - 25.0) / 65.0).coerceIn(0.02, 1.0).toFloat()
    Canvas(modifier.fillMaxWidth().height(12.dp)) {
        val aw = fraction(avgDb); val pw = fraction(peakDb)
        val h = size.height
        // The track, the average fill and the marker are drawn in that order. Later shapes paint
        // over earlier ones.
        drawRoundRect(SonicColors.glassTrack, size = size, cornerRadius = CornerRadius(h / 2, h / 2))
        drawRoundRect(SonicColors.accent.copy(alpha = 0.8f), size = Size(size.width * aw, h),
            cornerRadius = CornerRadius(h / 2, h / 2))
        val markerW = 3.dp.toPx()
        // The 3dp marker is centered on the peak position, then clamped inside the track. A peak
        // fraction of 1.0 puts it at width minus 3dp.
        val mx = (size.width * pw - markerW / 2).coerceIn(0f, size.width - markerW)
        drawRoundRect(SonicColors.dbColor(peakDb), topLeft = Offset(mx, 0f),
            size = Size(markerW, h), cornerRadius = CornerRadius(markerW / 2, markerW / 2))
    }
}

/**
 * Equal-width segmented selector over any option type. A segment is highlighted when it equals
 * selected, so duplicate options light up together. Tapping a segment calls onSelect even if it is
 * already selected. The label text also serves as each segment's description.
 */
@Composable
fun <T> SegBar(
    options: List<T>, optionLabel: (T) -> String, selected: T, onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    labelMaxLines: Int = 1,
) {
    Row(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SonicColors.surface)
            .border(1.dp, SonicColors.surfaceBorder, RoundedCornerShape(16.dp))
            .padding(3.dp),
    ) {
        options.forEach { opt ->
            val on = opt == selected
            // weight(1f) splits the row width equally. Labels may wrap up to labelMaxLines, and
            // the 40dp minimum height lets taller segments grow.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .padding(1.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (on) SonicColors.accent.copy(alpha = 0.16f) else Color.Transparent)
                    .border(1.dp, if (on) SonicColors.accent.copy(alpha = 0.35f) else Color.Transparent, RoundedCornerShape(10.dp))
                    .clickable(onClick = { onSelect(opt) })
                    .semantics { contentDescription = optionLabel(opt) },
                contentAlignment = Alignment.Center,
            ) {
                Text(optionLabel(opt),
                    color = if (on) SonicColors.textPrimary else SonicColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = labelMaxLines, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** 玻璃描边小按钮。 */
@Composable
fun GlassActionButton(
    label: String,
    icon: ImageVector?,
    style: ActionStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Normal falls into the else branch and uses the secondary text color.
    val fg = when (style) {
        ActionStyle.Play -> SonicColors.accent
        ActionStyle.Danger -> SonicColors.recLight
        else -> SonicColors.textSecondary
    }
    // 禁用态用 38% 不透明度降权。
    val contentColor = if (enabled) fg else fg.copy(alpha = 0.38f)
    // The minimum height of 48dp holds even when the label is short.
    Row(
        modifier.heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(
                when (style) {
                    ActionStyle.Play -> SonicColors.accent.copy(alpha = 0.14f)
                    else -> SonicColors.surface
                },
            )
            .border(
                1.dp,
                when (style) {
                    // This when has no else, so it covers every ActionStyle case. Each style gets
                    // its own border tint.
                    ActionStyle.Normal -> SonicColors.surfaceBorder
                    ActionStyle.Play -> SonicColors.accent.copy(alpha = 0.45f)
                    ActionStyle.Danger -> SonicColors.rec.copy(alpha = 0.4f)
                },
                RoundedCornerShape(10.dp),
            )
            .clickable(enabled = enabled, onClick = onClick)
            // 以标签作为读屏描述。
            .semantics { contentDescription = label }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon has no description of its own, because the row's semantics already carries the
        // label. It is tinted with the same dimmed color as the text.
        if (icon != null) Icon(icon, null, Modifier.size(14.dp), contentColor)
        // The 4dp gap before the label is added only when an icon is present.
        Text(label, color = contentColor, modifier = Modifier.padding(start = if (icon != null) 4.dp else 0.dp),
            style = MaterialTheme.typography.labelMedium)
    }
}

/** 主按钮（accent 底色）：圆角 16dp，最小高度 48dp。 */
@Composable
fun GradientButton(
    text: String, contentDesc: String, enabled: Boolean = true,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    // When enabled, the button has a solid accent fill and a transparent border. When disabled, it
    // uses the surface color with the standard border, and clicks are switched off.
    Box(
        modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) SonicColors.accent else SonicColors.surface)
            .border(1.dp, if (enabled) Color.Transparent else SonicColors.surfaceBorder, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = contentDesc },
        contentAlignment = Alignment.Center,
    ) {
        // On the accent fill, the text uses a fixed ARGB color literal; when disabled it falls
        // back to the secondary text color.
        Text(text, color = if (enabled) Color(0xFF04222B) else SonicColors.textSecondary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    }
}

package com.torbevel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbevel.app.core.model.DbSample
import com.torbevel.app.ui.components.DbSparkline
import com.torbevel.app.ui.theme.LocalReducedMotion
import com.torbevel.app.ui.theme.MonoText
import com.torbevel.app.ui.theme.SonicColors
import java.util.Locale

// This file holds part of the DashboardScreenKt file: the compact decibel readout row,
// which shows the live level, its threshold and offset, and a prompt to grant microphone access.
// Members used here but declared in other parts:
// @Composable private fun rememberDbPulse(): State<Float>
// private fun drawDbGlow(color: Color, glow: Float, drawScope: DrawScope)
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
    // With no reading, the glow is still drawn, but in the border colour rather than a level
    // colour.
    val color = if (liveDb != null) SonicColors.dbColor(liveDb) else SonicColors.surfaceBorder
    // A null reading is never over. A reading equal to the threshold counts as over, so 70.0 with
    // a threshold of 70 pulses.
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
            // The padding sits after drawBehind, so the glow covers the padded area around the
            // number, not just the text.
            Box(
                Modifier
                    .drawBehind { drawDbGlow(color, glow, this) }
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .semantics {
                        // Locale.CHINA formats with a dot decimal separator, matching the
                        // on-screen number.
                        contentDescription = if (liveDb != null) {
                            "当前估算声压 ${"%.1f".format(Locale.CHINA, liveDb)} 分贝"
                        } else {
                            "当前估算声压未知"
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // The value is rounded to one decimal, so 63.27 shows as "63.3". A missing
                    // value shows "--" in the secondary colour.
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
            // The threshold and offset are shown as plain integers.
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
            // Without microphone permission, this prompt replaces the sparkline entirely and is
            // the only tap target that calls onRequestAudio.
            if (!audioGranted) {
                // Modifier order matters here: clip comes before clickable so the press ripple
                // stays inside the rounded shape, clickable comes before padding so the whole 40dp
                // area is tappable, and wrapContentHeight comes last to centre the text vertically
                // inside the filled box.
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
                // History is drawn even when liveDb is null, so past samples stay visible after
                // readings stop.
                DbSparkline(history, dbThreshold, modifier = Modifier.fillMaxSize())
                // This label appears only while running without a reading. When monitoring is
                // stopped, the sparkline shows alone with no label.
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

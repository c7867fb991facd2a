/*
 * Renders the audio quality card as a column with a title, a two-option segmented bar bound to the
 * audioHiFi setting, and a hint line. The bar takes its selected value from the settings State,
 * and a pick launches a coroutine in the caller's scope that writes the choice through
 * updateAudioHiFi.
 */
package com.torbevel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.torbevel.app.core.model.AppSettings
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.ui.components.SegBar
import com.torbevel.app.ui.theme.SonicColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "音质"卡片内容：在高保真与标准采集之间切换，选择结果写回设置仓库。
 */
@Composable
internal fun AudioQualityContent(
    scope: CoroutineScope,
    repository: SettingsRepository,
    settings: State<AppSettings>
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    Text("音质", style = MaterialTheme.typography.bodyLarge, color = SonicColors.textPrimary)
    // The options are true then false, so hi-fi is listed first. The write runs in a launched
    // coroutine because updateAudioHiFi suspends and cannot run during composition.
    SegBar(
        listOf(true, false),
        optionLabel = { if (it) "高保真 48kHz·256kbps" else "标准" },
        selected = settings.value.audioHiFi,
        onSelect = { v -> scope.launch { updateAudioHiFi(repository, v) } }
    )
    // This caption is fixed text and does not change with the selected option.
    Text(
        "高保真档下实时分贝由同一采集流计算，兼容性更好",
        style = MaterialTheme.typography.bodySmall, color = SonicColors.textSecondary
    )
}

/*
 * Renders a labelled two-option picker for the recording resolution, bound to the videoSd setting:
 * true is labelled 480p and false 720p. Reading state.value inside the composable makes it
 * recompose whenever the settings state changes. A tap launches a coroutine on the supplied scope
 * that saves the new value through repo.update, copying the current settings with only videoSd
 * changed.
 */
package com.torbevel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.torbevel.app.core.model.AppSettings
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.ui.components.SegBar
import com.torbevel.app.ui.theme.SonicColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VideoQualityContent(
    private val scope: CoroutineScope,
    private val repo: SettingsRepository,
    private val state: State<AppSettings>
) {
    @Composable
    operator fun invoke(col: ColumnScope) {
        with(col) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("画质", style = MaterialTheme.typography.bodyLarge, color = SonicColors.textPrimary)
                // Nothing is held locally; the highlighted option follows state, so a tap shows as
                // selected only once the state reflects the saved setting.
                SegBar(
                    options = listOf(true, false),
                    selected = state.value.videoSd,
                    optionLabel = { if (it) "480p（省空间）" else "720p" },
                    onSelect = { scope.launch { repo.update { s -> s.copy(videoSd = it) } } }
                )
                Text("自下一段录像生效", style = MaterialTheme.typography.bodySmall, color = SonicColors.textSecondary)
            }
        }
    }
}

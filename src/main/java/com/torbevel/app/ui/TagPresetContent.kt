/*
 * Draws one pill-shaped chip for each entry of PRESET_TAGS inside a FlowRow and highlights the
 * chip whose text equals selectedTag. The caller owns that MutableState and passes it in, so a tap
 * writes straight back to it and every chip recomposes against the new value. Duplicate strings in
 * PRESET_TAGS would all show as selected together.
 */
package com.torbevel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torbevel.app.ui.theme.SonicColors

/**
 * Holds only the shared state. A deselect writes the empty string, which matches no chip unless
 * PRESET_TAGS contains it.
 */
internal class TagPresetContent(
    private val selectedTag: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        PRESET_TAGS.forEach { preset ->
            val selected = selectedTag.value == preset
            // heightIn keeps each chip at least 48dp tall. RoundedCornerShape(50) means 50
            // percent, which gives fully round ends.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (selected) SonicColors.accent.copy(alpha = 0.16f) else SonicColors.surface,
                    )
                    .border(
                        1.dp,
                        if (selected) SonicColors.accent.copy(alpha = 0.45f) else SonicColors.surfaceBorder,
                        RoundedCornerShape(50),
                    )
                    // Tapping the selected preset again clears the tag.
                    .clickable(onClick = { selectedTag.value = if (selected) "" else preset })
                    .semantics { contentDescription = preset }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Colour and weight use the same selected flag as the background and border, so
                // all four change together.
                Text(
                    text = preset,
                    color = if (selected) SonicColors.textPrimary else SonicColors.textSecondary,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

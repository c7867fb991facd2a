package com.torbevel.app.ui.theme

import androidx.compose.ui.graphics.Brush

/**
 * Brushes are built once on first access and read SonicColors, so every caller shares these
 * instances.
 */
object SonicGradients {
    // Accent gradient — translucent low-severity green fading into translucent violet.
    val accent: Brush = Brush.horizontalGradient(
        0f to SonicColors.dbLow.copy(alpha = 0.3f),
        1f to SonicColors.violet.copy(alpha = 0.08f),
    )
    // Flat accent fill expressed as a two-stop gradient.
    val number: Brush = Brush.horizontalGradient(0f to SonicColors.accent, 1f to SonicColors.accent)
}

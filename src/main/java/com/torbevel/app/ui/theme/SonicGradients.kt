package com.torbevel.app.ui.theme

import androidx.compose.ui.graphics.Brush

/**
 * Brushes are built once on first access and read SonicColors, so every caller shares these
 * instances.
 */
object SonicGradients {
    // Accent gradient — translucent low-severity green fading into translucent violet.
    val Accent: Brush = Brush.horizontalGradient(
        0f to SonicColors.DbLow.copy(alpha = 0.3f),
        1f to SonicColors.Violet.copy(alpha = 0.08f),
    )
    // Flat accent fill expressed as a two-stop gradient.
    val Number: Brush = Brush.horizontalGradient(0f to SonicColors.Accent, 1f to SonicColors.Accent)
}

package com.torbevel.app.ui.theme

import androidx.compose.ui.graphics.Color

object SonicColors {
    // BACKGROUND
    val background          = Color(0xFF0B1220)

    // SURFACES — panels & hairlines
    val surface             = Color(0xFF111A2C)
    /**
     * ARGB alpha 0x14 is 20/255, about 8% opaque white, so the hairline tints whatever lies
     * beneath.
     */
    val surfaceBorder       = Color(0x14FFFFFF)
    val surfaceBorderSoft   = Color(0x14FFFFFF)
    /**
     * Divider shares surfaceBorder, so changing the border also changes dividers.
     */
    val divider             = surfaceBorder

    // TEXT
    val textPrimary         = Color(0xFFF1F5F9)
    val textSecondary       = Color(0xFFA8B3C4)
    val textTertiary        = Color(0xFF7C8AA0)

    // ACCENT
    val accent              = Color(0xFF22D3EE)

    // RECORDING
    val rec                 = Color(0xFFEF4444)

    // DANGER — destructive actions
    val danger              = Color(0xFFEF4444)

    // SEVERITY RAMP — dB levels
    val dbLow               = Color(0xFF22C55E)
    val dbMid               = Color(0xFFF59E0B)
    val dbHigh              = Color(0xFFEF4444)

    // SEMANTIC ALIASES
    val bg                   = background
    val bgDeep               = Color(0xFF070B14)
    val surfaceSolid         = surface
    val glass                = surface
    val glassStrong          = Color(0xFF16213A)
    val glassBorder          = surfaceBorder
    val glassTrack           = Color(0x14FFFFFF)
    val cyan                 = accent
    val cyanDeep             = Color(0xFF06B6D4)
    val cyanLight            = Color(0xFF67E8F9)
    val cyanText             = Color(0xFFA5F3FC)
    val violet               = Color(0xFF8B5CF6)
    val pink                 = Color(0xFFF472B6)
    val recRed               = rec
    val recLight             = Color(0xFFF87171)
    val recText              = Color(0xFFFCA5A5)
    val dbGreen              = dbLow
    val dbAmber              = dbMid
    val dbRed                = dbHigh

    // Maps a dB level to its severity color: above 65 high, from 50 mid, else low.
    fun dbColor(db: Double): Color = when {
        // For example, exactly 65.0 is mid, 50.0 is mid and 49.9 is low. NaN fails both tests and
        // lands low.
        db > 65.0  -> dbHigh
        db >= 50.0 -> dbMid
        else       -> dbLow
    }
}

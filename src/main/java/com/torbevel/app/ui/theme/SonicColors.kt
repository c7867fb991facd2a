package com.torbevel.app.ui.theme

import androidx.compose.ui.graphics.Color

object SonicColors {
    // BACKGROUND
    val Background          = Color(0xFF0B1220)

    // SURFACES — panels & hairlines
    val Surface             = Color(0xFF111A2C)
    /**
     * ARGB alpha 0x14 is 20/255, about 8% opaque white, so the hairline tints whatever lies
     * beneath.
     */
    val SurfaceBorder       = Color(0x14FFFFFF)
    val SurfaceBorderSoft   = Color(0x14FFFFFF)
    /**
     * Divider shares SurfaceBorder, so changing the border also changes dividers.
     */
    val Divider             = SurfaceBorder

    // TEXT
    val TextPrimary         = Color(0xFFF1F5F9)
    val TextSecondary       = Color(0xFFA8B3C4)
    val TextTertiary        = Color(0xFF7C8AA0)

    // ACCENT
    val Accent              = Color(0xFF22D3EE)

    // RECORDING
    val Rec                 = Color(0xFFEF4444)

    // DANGER — destructive actions
    val Danger              = Color(0xFFEF4444)

    // SEVERITY RAMP — dB levels
    val DbLow               = Color(0xFF22C55E)
    val DbMid               = Color(0xFFF59E0B)
    val DbHigh              = Color(0xFFEF4444)

    // SEMANTIC ALIASES
    val Bg                   = Background
    val BgDeep               = Color(0xFF070B14)
    val SurfaceSolid         = Surface
    val Glass                = Surface
    val GlassStrong          = Color(0xFF16213A)
    val GlassBorder          = SurfaceBorder
    val GlassTrack           = Color(0x14FFFFFF)
    val Cyan                 = Accent
    val CyanDeep             = Color(0xFF06B6D4)
    val CyanLight            = Color(0xFF67E8F9)
    val CyanText             = Color(0xFFA5F3FC)
    val Violet               = Color(0xFF8B5CF6)
    val Pink                 = Color(0xFFF472B6)
    val RecRed               = Rec
    val RecLight             = Color(0xFFF87171)
    val RecText              = Color(0xFFFCA5A5)
    val DbGreen              = DbLow
    val DbAmber              = DbMid
    val DbRed                = DbHigh

    // Maps a dB level to its severity color: above 65 high, from 50 mid, else low.
    fun dbColor(db: Double): Color = when {
        // For example, exactly 65.0 is mid, 50.0 is mid and 49.9 is low. NaN fails both tests and
        // lands low.
        db > 65.0  -> DbHigh
        db >= 50.0 -> DbMid
        else       -> DbLow
    }
}

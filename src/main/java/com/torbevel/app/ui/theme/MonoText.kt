/*
 * Holds five monospaced Compose text styles in one object, ordered by size from 30sp down to 11sp.
 */
package com.torbevel.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object MonoText {
    val large   = TextStyle(fontSize = 30.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium, lineHeight = 36.sp)
    /**
     * Stat uses SemiBold weight, heavier than the Medium weight of the large style.
     */
    val stat    = TextStyle(fontSize = 20.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
    val time    = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.Monospace, lineHeight = 19.sp)
    val small   = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp)
    /**
     * Only the label style adds letter spacing, 0.08sp, to open up its small text.
     */
    val label   = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.08.sp, lineHeight = 15.sp)
}

/*
 * Builds the app's dark Material theme from the Sonic colours and reads the system animator
 * duration scale, exposing whether animations are off through LocalReducedMotion to everything
 * composed inside the theme.
 */
package com.torbevel.app.ui.theme

import android.provider.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/** True when the system has animations turned off (animator duration scale 0). */
val LocalReducedMotion = staticCompositionLocalOf { false }

/** Dark Material theme in the Sonic colours; also provides [LocalReducedMotion]. */
@Composable
fun SonicTheme(content: @Composable () -> Unit) {
    val resolver = LocalContext.current.contentResolver
    // Keyed on the resolver, so the system setting is read once and is not read again on
    // recomposition unless the resolver changes.
    val reduced = remember(resolver) {
        // A missing setting falls back to 1, so only an explicit scale of 0 counts as reduced
        // motion.
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
    val colors = darkColorScheme(
        primary = SonicColors.accent,
        onPrimary = SonicColors.bgDeep,
        secondary = SonicColors.cyanLight,
        background = SonicColors.background,
        onBackground = SonicColors.textPrimary,
        surface = SonicColors.surface,
        onSurface = SonicColors.textPrimary,
        onSurfaceVariant = SonicColors.textSecondary,
        error = SonicColors.danger,
    )
    // Provided outside MaterialTheme so the theme's own content and every screen below it can read
    // the flag.
    CompositionLocalProvider(LocalReducedMotion provides reduced) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

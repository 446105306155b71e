package com.dratetor.gen2.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Compact mode scales the effective pixel `density` (dp → px) rather than the font, so the
 * .sp-based typography shrinks proportionally along with every .dp size — one factor for the
 * whole tree.
 */
const val COMPACT_SCALE = 0.875f

/**
 * The full-size window density, or null when none has been provided; read by [AtWindowDensity].
 */
val LocalWindowDensity: ProvidableCompositionLocal<Density?> = staticCompositionLocalOf { null }

/**
 * The pixel density actually used for rendering: `window.density * COMPACT_SCALE` under compact,
 * otherwise `window` unchanged.
 */
@Composable
fun compactDensity(enabled: Boolean): Density {
    val window = LocalDensity.current
    // Keyed on both inputs, so a new Density is built only when either changes.
    return remember(window, enabled) {
        // fontScale is kept, so text shrinks only through density; a window density of 2.0 becomes
        // 1.75.
        if (enabled) Density(window.density * COMPACT_SCALE, window.fontScale) else window
    }
}

/** Wraps [content] in [LocalWindowDensity] when one is provided (pass-through otherwise). */
@Composable
fun AtWindowDensity(content: @Composable () -> Unit) {
    val winDensity = LocalWindowDensity.current
    // Overriding LocalDensity with the stored window density renders this content at full size
    // even inside a compact tree.
    if (winDensity != null) CompositionLocalProvider(LocalDensity provides winDensity, content)
    else content()
}

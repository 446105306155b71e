package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The enclosing [CompositeHost], or `null` when none is provided.
 */
val LocalCompositeHost: ProvidableCompositionLocal<CompositeHost?> = staticCompositionLocalOf { null }

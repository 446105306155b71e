package com.dratetor.gen2.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Mark the page currently composed as covering the reader for the lifetime
 * of this call (released on disposal).
 */
@Composable
fun CoversPage() {
    // The Unit key makes this one add on entry and one matching remove on disposal, never one per
    // recomposition.
    DisposableEffect(Unit) {
        PageCovers.add()
        onDispose { PageCovers.remove() }
    }
}

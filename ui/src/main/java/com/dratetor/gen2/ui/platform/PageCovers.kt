package com.dratetor.gen2.ui.platform

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Process-wide count of full-page views currently covering the reader.
 *
 * [covered] is true while at least one such view is open.
 */
object PageCovers {
    /**
     * Held in Compose snapshot state, so composables that read open or covered recompose when the
     * count changes.
     */
    private val openState = mutableIntStateOf(0)
    val open: Int get() = openState.intValue
    val covered: Boolean get() = open > 0
    private fun setOpen(value: Int) { openState.intValue = value }
    internal fun add() { setOpen(open + 1) }
    internal fun remove() { setOpen(open - 1) }
}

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

package com.dratetor.gen2.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A coloured radial light stacked over the page background: centred at [x]/[y], [color] at the
 * centre, transparent from [stop] outward.
 */
data class PageLight(
    val x: Float,
    val y: Float,
    val color: Color,
    val stop: Float,
)

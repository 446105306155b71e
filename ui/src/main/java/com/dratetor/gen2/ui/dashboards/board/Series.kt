package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

/**
 * One named row of values drawn with one colour and mark.
 */
data class Series(
    val name: String,
    val values: List<Double?>,
    val color: Color,
    val mark: Mark = Mark.BARS,
    /** Draw markers at the data points. */
    val points: Boolean = false,
)

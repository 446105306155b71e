package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

/** A named value with the colour it is drawn in. */
data class Slice(val name: String, val value: Double, val color: Color)

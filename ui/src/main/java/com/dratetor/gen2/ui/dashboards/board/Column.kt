package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

/**
 * One column of a result: its name and the way it is set.
 */
data class Column(
    val name: String,
    val look: Look? = null,
    /** The gauge color, when set. */
    val gauge: Color? = null,
)

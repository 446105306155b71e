package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

/**
 * Fixed money colours, looked up by name (in / out / profit / overheads / red)
 * or given as a "#RRGGBB" hex string; anything else falls back to [GREY].
 */
object Palette {
    val IN = Color(0xFF2A78D6)
    val OUT = Color(0xFFD95926)
    val OVERHEADS = Color(0xFF7B6FE0)
    val PROFIT = Color(0xFF199E70)
    val GREY = Color(0xFF8E8E8E)
    val BELOW_NOUGHT = Color(0xFFD03B3B)

    /**
     * Names are case-sensitive and null gives GREY. Hex must be exactly "#RRGGBB" and is made
     * opaque: "#102030" becomes 0xFF102030.
     */
    fun of(colour: String?): Color = when (colour) {
        "in" -> IN
        "out" -> OUT
        "overheads" -> OVERHEADS
        "profit" -> PROFIT
        "red" -> BELOW_NOUGHT
        else -> colour
            ?.takeIf { it.length == 7 && it.startsWith("#") }
            ?.substring(1)
            ?.toLongOrNull(16)
            ?.let { Color(0xFF000000 or it) }
            ?: GREY
    }
}

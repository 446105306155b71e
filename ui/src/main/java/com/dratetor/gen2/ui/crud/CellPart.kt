package com.dratetor.gen2.ui.crud

// The parts a cell is built from.
sealed interface CellPart {
    val space: Boolean

    /** A group: parts that form a line with each other, aligned by [align]. */
    data class Group(val align: Align, val parts: List<CellPart>, override val space: Boolean = false) : CellPart

    /** A field value at [path]. */
    data class Path(val path: String, override val space: Boolean = false) : CellPart

    /** Text. */
    data class Text(val text: String, override val space: Boolean = false) : CellPart
}

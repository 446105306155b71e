package com.dratetor.gen2.ui.dashboards.board

/**
 * A panel's content. [table] gives the same values as a [Table].
 */
sealed interface PanelData {
    fun table(): Table
    /**
     * True when there is nothing worth drawing; each type decides.
     */
    val empty: Boolean
}

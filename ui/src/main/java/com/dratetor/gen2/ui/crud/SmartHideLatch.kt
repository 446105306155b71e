package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject

/**
 * Remembers, per question, which smart-hide columns have shown text in at least one cell.
 *
 * Once a smart-hide column has had a non-blank cell it stays visible until the question changes.
 */
class SmartHideLatch {
    private var question: Any? = null
    private val shown = LinkedHashSet<String>()

    /**
     * The columns visible right now: columns without smart hide always, smart-hide columns only once they have
     * shown text for the current question. [rows] null leaves the latch and the tracked question unchanged.
     */
    fun shown(context: CellContext, columns: List<ColumnSpec>, question: Any, rows: List<JsonObject>?): List<ColumnSpec> {
        if (columns.none { it.smartHide }) return columns
        if (rows != null) {
            // A different question (compared with equals) resets the latch, so smart-hide columns
            // hide again until they show text.
            if (this.question != question) {
                this.question = question
                shown.clear()
            }
            for (column in columns) {
                // Latched columns are not rescanned or removed, so a column stays shown even after
                // its cells go blank.
                if (column.smartHide && column.key !in shown) {
                    if (rows.any { cellText(context, it, column).isNotBlank() }) shown.add(column.key)
                }
            }
        }
        return columns.filter { !it.smartHide || it.key in shown }
    }
}

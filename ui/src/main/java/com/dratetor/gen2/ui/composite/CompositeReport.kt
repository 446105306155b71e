/*
 * A plain value record for a report, where range is false unless a caller passes it.
 */
package com.dratetor.gen2.ui.composite

data class CompositeReport(
    val code: String,
    val node: String,
    val label: String,
    val format: String,
    val range: Boolean = false,
)

/*
 * Describes one selectable column by path, labels and kind; options default to empty.
 */
package com.dratetor.gen2.ui.scout

data class ColumnChoice(
    val path: String,
    val label: String,
    val short: String,
    val kind: ScoutKind,
    val options: List<ScoutOption> = emptyList(),
)

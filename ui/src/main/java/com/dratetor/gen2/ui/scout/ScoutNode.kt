/*
 * Describes one scoutable entity: its display labels, its catalogue columns, the columns shown in
 * lists, and its links.
 */
package com.dratetor.gen2.ui.scout

data class ScoutNode(
    val entity: String,
    val label: String,
    val plural: String,
    val read: String,
    val scoped: Boolean,
    val columns: List<ScoutColumn>,
    val listColumns: List<String>,
    val links: List<ScoutLink>,
)

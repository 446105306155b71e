/*
 * Immutable data grouping a name, label, tables, extra strings, string-keyed nodes and documents.
 */
package com.dratetor.gen2.ui.scout

data class ScoutSpec(
    val name: String,
    val label: String,
    val tables: List<ScoutTable>,
    val more: List<String>,
    val nodes: Map<String, ScoutNode>,
    val documents: ScoutDocuments,
)

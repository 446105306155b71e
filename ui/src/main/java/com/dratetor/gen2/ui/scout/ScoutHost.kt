package com.dratetor.gen2.ui.scout

/**
 * Everything the grid needs from its host: [openRow] opens a row of a
 * given type, [canOpenRow] tells whether a type can be opened, and
 * [onKept]/[onDeleted] are called after a save or delete from the grid.
 */
data class ScoutHost(
    val checkpoints: List<String>,
    val composites: List<String>,
    val expertMode: Boolean,
    val viewer: String,
    val zone: String?,
    val openRow: (type: String, rowId: String) -> Unit,
    val canOpenRow: (type: String) -> Boolean,
    val onKept: (docId: String) -> Unit,
    val onDeleted: () -> Unit,
)

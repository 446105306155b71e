package com.dratetor.gen2.ui.scout

/**
 * The thing a criterion sets out to filter: one of the starting table's own
 * columns, or a related field reached by a link. [column] and [link] may be null.
 */
private data class Subject(
    val path: String,
    val label: String,
    val kind: ScoutKind,
    val column: ColumnChoice? = null,
    val link: LinkChoice? = null,
)

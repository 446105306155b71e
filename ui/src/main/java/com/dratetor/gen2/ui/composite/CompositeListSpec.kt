package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.QuickFilter

/** List configuration of a composite: its columns, list query and quick filters. */
data class CompositeListSpec(
    val columns: List<ColumnSpec>,
    /** Bare document for the list query. */
    val document: String,
    val quickFilter: List<QuickFilter> = emptyList(),
)

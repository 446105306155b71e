package com.dratetor.gen2.ui.data

/**
 * History rows merged across several entities.
 */
data class CompositeHistory(val rows: List<HistoryRow>, val entities: List<String>)

package com.dratetor.gen2.ui.data

/** One saved row: its entity and its id. */
data class HistoryRow(
    val entity: String,
    val pid: String,
)

package com.dratetor.gen2.ui.data

/** Which history procedure backs a read, and what each of its parameters means there. */
data class HistorySpec(
    val document: String,
    val field: String,
    val arg: String,
    val byRow: String,
    val byTxn: String,
    val byMoment: String,
)

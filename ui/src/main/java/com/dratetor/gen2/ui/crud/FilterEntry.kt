package com.dratetor.gen2.ui.crud

/** One record-list filter axis: a column + the value it is compared with + the comparison operator. */
data class FilterEntry(val column: String, val value: String, val operator: FilterOp = FilterOp.EQ)

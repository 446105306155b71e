package com.dratetor.gen2.ui.crud

/** One quick-filter selection: a column, an operator, and a value. */
data class QuickFilter(val column: String, val operator: FilterOp, val value: String) {
    /**
     * The two-argument form always uses FilterOp.EQ as the operator.
     */
    constructor(column: String, value: String) : this(column, FilterOp.EQ, value)
}

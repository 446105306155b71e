package com.dratetor.gen2.ui.daybook

/**
 * What the user is asking the Day Book for.
 */
data class DayBookQuestion(
    val tab: String,
    val period: Period,
    val datedBy: DatedBy,
    /** The acting person's pid. */
    val createdBy: String,
    val offset: Int,
)

package com.dratetor.gen2.ui.daybook

import kotlinx.serialization.Serializable

/**
 * One of the day's figures: a label with an optional [count] and [amount].
 * [units] marks whether [count] is a unit count rather than a number of documents.
 */
@Serializable
data class DayBookFigure(
    val label: String,
    val count: Int? = null,
    val amount: String? = null,
    val units: Boolean = false,
)

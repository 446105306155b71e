/*
 * Carries one serializable page of figures, groups and rows with paging counts.
 */
package com.dratetor.gen2.ui.daybook

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding skip absent fields.
 */
@Serializable
data class DayBookPage(
    val strip: List<DayBookFigure> = emptyList(),
    val groups: List<DayBookGroup> = emptyList(),
    val rows: List<DayBookRow> = emptyList(),
    val total: Int = 0,
    val offset: Int = 0,
    val limit: Int = 0,
    val hidden: List<String> = emptyList(),
    val leftOut: Int = 0,
)

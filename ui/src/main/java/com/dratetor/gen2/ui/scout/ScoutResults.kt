/*
 * Serializable bundle of columns, rows and three integer counters; absent keys decode to empty
 * lists or zero.
 */
package com.dratetor.gen2.ui.scout

import kotlinx.serialization.Serializable

@Serializable
data class ScoutResults(
    val columns: List<ScoutResultColumn> = emptyList(),
    val rows: List<ScoutResultRow> = emptyList(),
    val totalRows: Int = 0,
    val offset: Int = 0,
    val limit: Int = 0
)

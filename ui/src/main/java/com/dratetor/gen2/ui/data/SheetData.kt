package com.dratetor.gen2.ui.data

import kotlinx.serialization.Serializable

/**
 * A batch sheet as the server sends it: its columns, the rows it loaded, and which of those
 * rows an earlier import skipped (absent when the sheet holds no import's results).
 */
@Serializable
data class SheetData(
    val columns: List<SheetColumn>,
    val rows: List<List<String>> = emptyList(),
    val skipped: List<Boolean>? = null,
)

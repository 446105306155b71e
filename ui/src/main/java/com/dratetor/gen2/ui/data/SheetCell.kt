package com.dratetor.gen2.ui.data

/** A cell position in a sheet. */
data class SheetCell(
    val row: Int,
    val column: Int,
)

package com.dratetor.gen2.ui.crud

/** A column to sort by and whether the order is descending. */
data class SortEntry(val column: String, val descending: Boolean = false)

package com.dratetor.gen2.ui.scout

/** A sort option: its key, its display label, and its direction. */
data class SortKey(val key: String, val label: String, val order: Order)

package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.crud.Control

/** One returned [column] mapped to a line-row [field]. */
data class FillSet(val column: String, val field: String, val control: Control)

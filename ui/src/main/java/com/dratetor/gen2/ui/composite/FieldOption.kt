package com.dratetor.gen2.ui.composite

/** One selectable choice: the stored [value] and human [label]. */
data class FieldOption(val value: String, val label: String)

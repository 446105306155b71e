package com.dratetor.gen2.ui.composite.lines

/** One fill action on a line grid. */
data class LineFill(
    val on: List<String>,
    val field: String,
    val document: String,
    val args: List<FillArg>,
    val set: List<FillSet>,
    val onHeader: List<String> = emptyList(),
    val confirm: String? = null,
)

package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.crud.Control

/** One argument of a line fill, optionally taken from the header. */
data class FillArg(
    val arg: String,
    val header: Boolean,
    val path: String,
    val foreignKey: Boolean,
    val control: Control,
    val required: Boolean,
)

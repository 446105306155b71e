package com.dratetor.gen2.ui.crud

/** A labelled option for the select input. */
data class SelectOption(
    val value: String,
    val label: String,
    /** Optional heading for this option; `null` when it has none. */
    val heading: String? = null,
)

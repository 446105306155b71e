package com.dratetor.gen2.ui.crud

/** The form's state: the draft values, picked records, problems, flow flags, and any error message. */
data class FormUiState(
    val values: Map<String, String> = emptyMap(),
    val picked: Map<String, Picked> = emptyMap(),
    val problems: Map<String, String> = emptyMap(),
    val busy: Boolean = false,
    val message: String? = null,
    val confirmingDiscard: Boolean = false,
    val confirmingSave: Boolean = false,
)

package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject

/** What the row browser is showing. [form] non-null means edit mode. */
data class RowUiState(
    val loading: Boolean = false,
    val row: JsonObject? = null,
    val form: FormController? = null,
    val tab: Int = 0,
    val busy: Boolean = false,
    val message: String? = null,
    /** True while a delete awaits confirmation. */
    val confirmingDelete: Boolean = false,
    /** Set when the screen should close. */
    val done: Boolean = false,
    /** A one-shot note to show. */
    val notice: String? = null,
) {
    /** True while a form is showing. */
    val editing: Boolean get() = form != null
}

package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject

/** What the row browser is showing. [form] non-null means edit mode. */
data class RowUiState(
    val loading: Boolean = false,
    val row: JsonObject? = null,
    val form: FormController? = null,
    val tab: Int = 0,
    val deleting: Boolean = false,
    val error: String? = null,
    /** True while a delete awaits confirmation. */
    val showDelete: Boolean = false,
    /** Set when the screen should close. */
    val closed: Boolean = false,
    /** A one-shot note to show. */
    val notice: String? = null,
) {
    /** True while a form is showing. */
    val editing: Boolean get() = form != null
}

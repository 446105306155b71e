package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.format.FieldDefault

/**
 * The UI specification of one field of a table: which column, which control, whether it's
 * readable, editable or required, its options and the default a new row starts with.
 */
data class FieldSpec(
    val name: String,
    val label: String,
    val control: Control,
    val readable: Boolean = true,
    val editable: Boolean = false,
    val required: Boolean = false,
    /** A server-owned value. [markedRequired] treats it as never-required. */
    val serverOwned: Boolean = false,
    /** Editable only while creating a row; [asks] skips it on an existing row. */
    val createOnly: Boolean = false,
    val sentAsReference: Boolean = false,
    /** A tenant column taken from the session. */
    val sessionTenant: Boolean = false,
    val options: List<String> = emptyList(),
    /** Optional display label per option (raw -> label). */
    val optionLabels: Map<String, String> = emptyMap(),
    /** The default a brand-new row starts with; `null` when there is none. */
    val default: FieldDefault? = null,
    val names: FieldNames? = null,
) {
    /** Whether the form asks for this field at all — `createOnly` hides it on an existing row. */
    fun asks(isNew: Boolean): Boolean =
        editable && (isNew || !createOnly)

    /**
     * Whether to mark the field `required` (“*”). A server-owned field is never marked,
     * and neither is a `checkbox`.
     */
    val markedRequired: Boolean get() = required && !serverOwned && control != Control.CHECKBOX

}

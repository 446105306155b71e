package com.dratetor.gen2.ui.data

import kotlinx.serialization.Serializable

/**
 * One editor column.
 *
 * @property header  The column's display name.
 * @property type    The column's type; `text` by default.
 * @property required  Whether the column is required.
 * @property key       Whether the column is a key column.
 * @property readOnly  Whether the column is read-only.
 * @property choices   The column's choices; empty by default.
 */
@Serializable
data class SheetColumn(
    val header: String,
    val type: String = "text",
    val required: Boolean = false,
    val key: Boolean = false,
    val readOnly: Boolean = false,
    val choices: List<String> = emptyList(),
)

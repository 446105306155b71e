package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.crud.PickerSpec
import com.dratetor.gen2.ui.crud.SearchDialogSpec

/**
 * The reference side of a node: what it can link to and how the linkable rows are found.
 *
 * @property read optional read of the linkable rows; null when rows come from elsewhere.
 * @property readField overrides the key the read result is taken from.
 * @property linkMember member whose value is the link id; null when the link is id-backed.
 * @property requiresTenantCode whether [read] needs a tenant code as an argument.
 * @property rowsDocument document the fetched rows are resolved through, when set.
 * @property rowsField overrides the result key under [rowsDocument].
 * @property search how the search dialog filters the linkable rows.
 */
data class LinksSpec(
    val picker: PickerSpec,
    val read: String? = null,
    val readField: String? = null,
    val linkMember: String? = null,
    val requiresTenantCode: Boolean = false,
    val rowsDocument: String? = null,
    val rowsField: String? = null,
    val search: SearchDialogSpec? = null,
)

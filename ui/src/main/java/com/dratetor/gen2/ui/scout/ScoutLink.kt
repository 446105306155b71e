package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.crud.PickerSpec

/**
 * One link on the expanded card: [field] on our rows points at the
 * [target] type, [many] marks a multi-link, [inverse] is the optional
 * link field on the target pointing back, and [picker] the optional
 * picker used to choose linked rows.
 */
data class ScoutLink(
    val field: String,
    val label: String,
    val target: String,
    val many: Boolean,
    val inverse: String? = null,
    val picker: PickerSpec? = null,
)

package com.dratetor.gen2.ui.common

/**
 * An entry with a label, an optional click action and optional child [children].
 * [summary] is an optional trailing text, [disabled] marks the entry inert and
 * [checked] is an optional selection state.
 */
data class MoreItem(
    val label: String,
    val action: (() -> Unit)? = null,
    val children: List<MoreItem>? = null,
    val summary: String? = null,
    val disabled: Boolean = false,
    val checked: Boolean? = null,
)

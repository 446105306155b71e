package com.dratetor.gen2.ui.common

/**
 * An entry with a label, an optional click action and optional child [items].
 * [summary] is an optional trailing text, [disabled] marks the entry inert and
 * [selected] is an optional selection state.
 */
data class MoreItem(
    val label: String,
    val onClick: (() -> Unit)? = null,
    val items: List<MoreItem>? = null,
    val summary: String? = null,
    val disabled: Boolean = false,
    val selected: Boolean? = null,
)

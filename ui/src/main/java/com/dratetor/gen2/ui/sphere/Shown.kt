package com.dratetor.gen2.ui.sphere

/** A slice of a children list: the shown [nodes], the full [total] and the offset [from]. */
internal data class Shown(
    val nodes: List<ViewNode>,
    val total: Int,
    val from: Int,
)

package com.dratetor.gen2.ui.composite

/**
 * A node rendered at [path], with whether it is [disabled] and the action run
 * when it is opened.
 */
class Glass(
    val path: String,
    val node: NodeSpec,
    val disabled: Boolean,
    val onOpen: () -> Unit,
)

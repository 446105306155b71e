package com.dratetor.gen2.ui.sphere

/**
 * A composed, decorated node with its caption, colour and size resolved. [key] identifies the
 * node; [expandable] means it folds to a child ball; [linked] carries the node's resolved members
 * when it has any. [group] is the node's association id, and [link] is its link target.
 */
data class ViewNode(
    val key: String,
    val kind: NodeKind,
    val entity: String,
    val text: String,
    val caption: String,
    val color: String,
    val size: Double,
    val expandable: Boolean,
    val status: String? = null,
    val badge: String? = null,
    val group: String? = null,
    val pid: String? = null,
    val link: String? = null,
    val linkLabel: String? = null,
    val count: Int? = null,
    val linked: LinkedRows? = null,
)

/*
 * Holds the immutable state of one layer: what it shows, how it is queried, sorted and filtered,
 * and what has loaded. A new layer starts loading, with no items, a total of 0 and no error.
 */
package com.dratetor.gen2.ui.sphere

internal data class LayerState(
    val id: String,
    val kind: NodeKind,
    val entity: String,
    val hub: ViewNode,
    val pid: String? = null,
    val linked: LinkedRows? = null,
    val parent: NodeRef? = null,
    val query: TableQuery = TableQuery(),
    val order: Order = Order.LINKS,
    val hidden: List<String> = emptyList(),
    val showMore: Boolean = false,
    val loading: Boolean = true,
    val error: String? = null,
    val items: List<ViewNode> = emptyList(),
    val total: Int = 0,
)

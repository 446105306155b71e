package com.dratetor.gen2.ui.sphere

/**
 * One elaboration level: a collapsed hub plus its expanded/loading nodes.
 */
internal data class SceneLayer(
    val id: String,
    val hub: ViewNode,
    val nodes: List<ViewNode>,
    val parent: NodeRef?,   // the node this elaboration was opened from (null = root)
    val loading: Boolean,
    val expected: Int?,     // number of children being loaded, if known
)

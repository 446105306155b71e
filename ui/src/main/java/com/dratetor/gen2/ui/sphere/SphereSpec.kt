package com.dratetor.gen2.ui.sphere

/**
 * One sphere as a root plus ordered hops; equality compares every field, including list and map
 * contents.
 */
data class SphereSpec(
    val name: String,
    val label: String,
    /** Root table. */
    val root: String,
    /**
     * Lookup that resolves the focused root entity of a nested sphere.
     * Null = top-level sphere.
     */
    val rootLookup: String?,
    /** Visible hops, in chain order, after the root. */
    val tables: List<SphereTable>,
    /** Sub-branches openable from a hop, never part of the main chain. */
    val more: List<SphereTable>,
    /** Non-table endpoint nodes, keyed by hop name. */
    val nodes: Map<String, SphereNodeType>,
)

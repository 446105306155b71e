package com.dratetor.gen2.ui.sphere

/**
 * Equality covers entity and screen order, so reordering screens makes a different value.
 */
data class SphereTable(
    val entity: String,
    /** Screens worth rendering from this table, in priority order. */
    val screens: List<String>,
)

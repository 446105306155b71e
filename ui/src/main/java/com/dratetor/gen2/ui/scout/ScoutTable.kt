/*
 * Immutable value pairing an entity with screens and an optional checkpoint, which defaults to
 * null.
 */
package com.dratetor.gen2.ui.scout

data class ScoutTable(
    val entity: String,
    val screens: List<String>,
    val checkpoint: String? = null,
)

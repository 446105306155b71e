package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

/** Typed route for entity-row editor screens. */
@Serializable
data class RowRoute(
    val entity: String,
    val pid: String? = null,         // null = new
)

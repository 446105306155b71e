package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

/** Navegacion type-safe al ScreenRow. */
@Serializable
data class ScreenRowRoute(
    val name: String,
    val pid: String? = null,
    val saved: Boolean = false,
    /** Origen de la navegacion y su id, si los hay. */
    val from: String? = null,
    val fromId: String? = null,
)

package com.dratetor.gen2.ui.scout

import kotlinx.serialization.Serializable

/**
 * A saved scout: its id, display name and definition text, plus the optional
 * last-update timestamp.
 */
@Serializable
data class SavedScout(
    val pid: String,
    val name: String,
    val definition: String = "",
    val updatedAt: String? = null,
)

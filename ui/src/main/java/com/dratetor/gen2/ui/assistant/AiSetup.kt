/*
 * Holds one assistant provider setup as serializable data, and every field has a default.
 */
package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode input that leaves out any of these fields.
 */
@Serializable
data class AiSetup(
    val provider: String = "",
    val model: String? = null,
    val baseUrl: String? = null,
    val protocol: String? = null,
    val hasKey: Boolean = false,
    val keyHint: String? = null,
    val isDefault: Boolean = false,
)

/*
 * Serializable chat summary record; every field has a default, so absent keys still decode.
 */
package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

@Serializable
data class ChatSummary(
    val pid: String = "",
    val title: String = "",
    val provider: String? = null,
    val model: String? = null,
    val updatedAt: String? = null,
)

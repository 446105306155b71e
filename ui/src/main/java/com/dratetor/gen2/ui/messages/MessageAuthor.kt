/*
 * Holds a message author's fields; every field has a default, so decoding tolerates missing keys.
 */
package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

@Serializable
data class MessageAuthor(
    val pid: String? = null,
    val name: String = "",
    val platformTeam: Boolean = false,
    val me: Boolean = false,
)

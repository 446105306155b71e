/*
 * Holds one serializable message in which only pid and from are required; body and sentAt default
 * to empty strings, and screen, error and file default to null.
 */
package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

@Serializable
data class ConversationMessage(
    val pid: String,
    val from: MessageAuthor,
    val body: String = "",
    val sentAt: String = "",
    val screen: String? = null,
    val error: String? = null,
    val file: MessageFile? = null,
)

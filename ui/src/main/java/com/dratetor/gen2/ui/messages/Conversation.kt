/*
 * Holds one conversation as a serializable value: its kind, status, members, string timestamps,
 * unread count, reply flag and messages.
 */
package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

/**
 * When decoding, any field with a default may be absent from the input, so only pid, kind and
 * status must be present.
 */
@Serializable
data class Conversation(
    val pid: String,
    val kind: ConversationKind,
    val status: ConversationStatus,
    val subject: String? = null,
    val tenant: String = "",
    val startedBy: MessageAuthor = MessageAuthor(),
    val members: List<MessageAuthor> = emptyList(),
    val startedAt: String = "",
    val lastMessageAt: String = "",
    val unread: Int = 0,
    val canReply: Boolean = false,
    val messages: List<ConversationMessage> = emptyList(),
)

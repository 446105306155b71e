package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

/**
 * A payload without a chats field decodes to an empty list.
 */
@Serializable
private data class ChatList(
    val chats: List<ChatSummary> = emptyList(),
)

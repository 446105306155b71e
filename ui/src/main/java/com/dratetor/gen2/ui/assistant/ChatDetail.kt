package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

/** One chat (full): metadata + stored messages. */
@Serializable
data class ChatDetail(
    val pid: String = "",
    val title: String = "",
    val provider: String? = null,
    val model: String? = null,
    val messages: List<StoredMessage> = emptyList(),
)

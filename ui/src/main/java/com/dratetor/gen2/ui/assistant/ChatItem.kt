package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonObject

/** What the conversation renders. */
sealed interface ChatItem {
    data class Asked(val text: String) : ChatItem
    /**
     * Provider and model default to null, so an answer can be built from its parts alone.
     */
    data class Answer(
        val parts: List<Part>,
        val provider: String? = null,
        val model: String? = null,
    ) : ChatItem
    /** A note with an optional preview id, outcome and view. */
    data class Noted(
        val text: String,
        val previewId: String?,
        val outcome: String?,
        val view: JsonObject?,
    ) : ChatItem
}

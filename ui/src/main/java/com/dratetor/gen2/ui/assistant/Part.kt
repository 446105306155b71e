package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonObject

/** One piece of an answer: words the model wrote, or a tool call that gets its result later. */
sealed interface Part {
    data class Words(val text: String) : Part
    data class Call(
        val id: String,
        val name: String,
        val input: JsonObject,
        val result: CallResult? = null,
    ) : Part
}

package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonObject

/** Text, error flag and optional view of a call's outcome. */
data class CallResult(
    val text: String,
    val isError: Boolean,
    val view: JsonObject?,
) {
    /**
     * Recomputed on every read; null whenever view is null.
     */
    val previewId: String? get() = view?.string("previewId")
}

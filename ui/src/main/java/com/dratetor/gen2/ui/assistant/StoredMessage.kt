/*
 * Serializable record pairing a sequence number with a JSON payload.
 */
package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Defaults let decoding tolerate missing keys.
 */
@Serializable
data class StoredMessage(
    val seq: Int = 0,
    val content: JsonObject = JsonObject(emptyMap())
)

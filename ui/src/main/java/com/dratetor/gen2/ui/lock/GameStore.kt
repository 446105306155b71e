/*
 * Saves and loads serializable values as JSON text under keys prefixed with this store's prefix,
 * through the platform text store.
 */
package com.dratetor.gen2.ui.lock

import com.dratetor.gen2.ui.platform.storeText
import com.dratetor.gen2.ui.platform.storedText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class GameStore(private val prefix: String) {
    private val json = Json {
        // Stored text with extra fields still decodes instead of failing.
        ignoreUnknownKeys = true
        // Default values, such as DotsState.last of -1, are written out explicitly.
        encodeDefaults = true
    }

    // Returns null when nothing is stored or the stored text cannot be decoded.
    fun <T> get(key: String, serializer: KSerializer<T>): T? {
        val raw = storedText(prefix + key) ?: return null
        return runCatching { json.decodeFromString(serializer, raw) }.getOrNull()
    }

    fun <T> set(key: String, serializer: KSerializer<T>, value: T) {
        storeText(prefix + key, json.encodeToString(serializer, value))
    }
}

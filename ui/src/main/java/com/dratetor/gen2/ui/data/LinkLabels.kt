package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.crud.PickerSpec
import com.dratetor.gen2.ui.crud.rowLabel

import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject

/**
 * Names for link cells' ids, looked up through a picker's own lookup, keyed by the picker's
 * target and the id.
 *
 * Each id is looked up at most once, however often it is asked for; a lookup that fails, or
 * yields no label, falls back to the id itself.
 */
class LinkLabels(
    private val scope: CoroutineScope,
    private val lookup: suspend (PickerSpec, String) -> JsonObject?,
) {
    private val named = HashMap<Pair<String, String>, String>()
    /**
     * Calls still running, so callers asking for the same key at once await one shared lookup
     * instead of starting another.
     */
    private val asked = HashMap<Pair<String, String>, Deferred<String>>()

    /** The label for an id if the cache already holds it, synchronously. */
    fun known(picker: PickerSpec, pid: String): String? = named[picker.target to pid]

    suspend fun label(picker: PickerSpec, pid: String): String {
        val key = picker.target to pid
        named[key]?.let { return it }
        val call = asked[key]
            ?: scope.async {
                val row = try {
                    lookup(picker, pid)
                } catch (e: CancellationException) {
                    // Cancellation must propagate rather than turn into a fallback label.
                    throw e
                } catch (e: Exception) {
                    null
                }
                // A failed lookup, or a row with no usable label, falls back to the id itself.
                val label = row?.let { rowLabel(it, picker.displayFields)?.takeIf(String::isNotBlank) }
                    ?: pid
                // The fallback is cached too, so a failed id is never looked up again.
                named[key] = label
                label
            }
            .also { asked[key] = it }
        return call.await()
    }
}

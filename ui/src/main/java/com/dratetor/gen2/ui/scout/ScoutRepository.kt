package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.serverJson
import com.dratetor.gen2.ui.format.formatMoney
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Format one raw result cell for display. Enum cells are mapped to the label
 * of the matching option of their catalogue column. Unmapped values pass through.
 */
fun formatCell(
    value: String?,
    column: ScoutResultColumn,
    catalogue: ScoutCatalogue,
    table: String,
): String {
    if (value == null) return ""
    return when (column.kind) {
        ScoutValueKind.INTEGER ->
            if (value.toDoubleOrNull() != null) formatMoney(value, 0) else value
        ScoutValueKind.DECIMAL ->
            if (value.toDoubleOrNull() != null) formatMoney(value, 2) else value
        ScoutValueKind.BOOLEAN -> when (value) {
            "true" -> "Yes"
            "false" -> "No"
            else -> value
        }
        // Keeps the first 16 characters after replacing 'T' with a space; shorter text stays
        // whole.
        ScoutValueKind.DATETIME -> value.replace('T', ' ').take(16)
        ScoutValueKind.ENUM -> {
            // Drops an '@' suffix and a leading MIN: or MAX:, so "MAX:a.b@x" looks up "a.b".
            val path = column.key.substringBefore('@')
                .replace(Regex("^(MIN|MAX):"), "")
            // The column's parent path, whose catalogue columns are searched for the full path.
            val linkPath = path.split('.').dropLast(1).joinToString(".")
            val match = catalogue.columns(table, linkPath).firstOrNull { it.path == path }
            match?.options?.firstOrNull { it.value == value }?.label ?: value
        }
        else -> value
    }
}

fun ScoutResultColumn.numeric(): Boolean =
    kind == ScoutValueKind.INTEGER || kind == ScoutValueKind.DECIMAL

/**
 * Loads the user's saved scouts from the server and keeps working copies
 * of them on the device.
 */
class ScoutRepository(private val graphql: GraphQLClient, val spec: ScoutSpec?) {
    private val _mine = MutableStateFlow<List<SavedScout>>(emptyList())
    val mine: StateFlow<List<SavedScout>> = _mine.asStateFlow()

    val workingCopies = mutableMapOf<String, WorkingCopy>()

    fun anyUnsaved(): Boolean = workingCopies.values.any { it.unsaved }

    private val documents: ScoutDocuments
        get() = spec?.documents ?: error("This application has no Scout screen.")

    /** Refresh the list of saved scouts; a failed request leaves the list as it was. */
    suspend fun refreshMine() {
        // Without a spec this returns quietly, whereas results, saved, save and delete throw
        // through documents.
        if (spec == null) return
        // Request and decoding failures alike are caught here, so the current list stays
        // unchanged.
        runCatching {
            val data = graphql.execute(documents.mine)
            data["myScouts"]?.let {
                serverJson.decodeFromJsonElement(ListSerializer(SavedScout.serializer()), it)
            } ?: emptyList()
        }.onSuccess { scouts ->
            _mine.value = scouts
        }
    }

    /** Clear the saved list and all working copies. */
    fun forget() {
        _mine.value = emptyList()
        // Unsaved working copies are dropped too, so check anyUnsaved first to keep them.
        workingCopies.clear()
    }

    /** One page of results for a scout query. */
    suspend fun results(
        query: JsonObject,
        limit: Int,
        offset: Int,
        zone: String?
    ): ScoutResults {
        val data = graphql.execute(
            documents.results,
            buildJsonObject {
                put("query", query)
                put("limit", limit)
                put("offset", offset)
                // An empty zone is sent as JSON null, so the server never receives an empty
                // string.
                if (zone.isNullOrEmpty()) put("zone", JsonNull) else put("zone", zone)
            }
        )
        return serverJson.decodeFromJsonElement(
            ScoutResults.serializer(),
            data["scoutResults"] ?: error("The scout came back empty.")
        )
    }

    /** The saved scout for a place, or null if there is none. */
    suspend fun saved(pid: String): SavedScout? {
        val data = graphql.execute(documents.saved, buildJsonObject { put("pid", pid) })
        return when (val node = data["savedScout"]) {
            // A missing key and an explicit JSON null both mean there is no saved scout.
            null, is JsonNull -> null
            else -> serverJson.decodeFromJsonElement(SavedScout.serializer().nullable, node)
        }
    }

    /** Keep a definition for a place — pid is null when keeping for the first time. */
    suspend fun save(pid: String?, name: String, definition: String): SavedScout {
        val data = graphql.execute(
            documents.save,
            buildJsonObject {
                // The pid key is always present; null marks a first save.
                if (pid == null) put("pid", JsonNull) else put("pid", pid)
                put("name", name)
                put("definition", definition)
            }
        )
        val saved = when (val kept = data["saveScout"]) {
            null, is JsonNull -> error("The scout was not kept.")
            else -> serverJson.decodeFromJsonElement(SavedScout.serializer(), kept)
        }
        // refreshMine swallows its own failures, so the kept scout is returned even when the list
        // could not be reloaded.
        refreshMine()
        return saved
    }

    /** Delete the saved scout for a place, then refresh the list. */
    suspend fun delete(pid: String) {
        graphql.execute(documents.delete, buildJsonObject { put("pid", pid) })
        refreshMine()
    }
}

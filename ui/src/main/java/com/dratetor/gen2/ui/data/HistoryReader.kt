package com.dratetor.gen2.ui.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Read-only reader for the audit trail, querying the GraphQL history field described by [spec].
 * Without a spec every query yields nothing.
 */
class HistoryReader(private val graphql: GraphQLClient, val spec: HistorySpec?) {

    /** Audit rows whose [key] equals [value]; ordered newest first by moment when [newestFirst]. */
    suspend fun records(key: String, value: String, limit: Int, newestFirst: Boolean): List<AuditRecord> {
        val s = spec ?: return emptyList()
        val request = buildJsonObject {
            put("filters", buildJsonArray { add(buildJsonObject { put("field", key); put("value", value) }) })
            // When newestFirst is false an empty orderBy is sent, so row order is whatever the
            // server returns.
            put("orderBy", buildJsonArray { if (newestFirst) add(buildJsonObject { put("field", s.byMoment); put("direction", "DESC") }) })
            put("limit", limit)
            // Offset is always 0, so only the first page up to limit is ever read.
            put("offset", 0)
        }
        val data = graphql.execute(s.document, buildJsonObject { put(s.arg, request) })
        // A missing field or rows array gives an empty list instead of an error.
        val rows = (data[s.field] as? JsonObject)?.get("rows") as? JsonArray ?: return emptyList()
        return rows.map { recordOf(it.jsonObject) }
    }

    /** Saves of the given rows, and whether any row's page reached the query limit. */
    suspend fun saves(rows: List<HistoryRow>): Pair<List<AuditSave>, Boolean> = coroutineScope {
        val s = spec ?: return@coroutineScope emptyList<AuditSave>() to false
        // One concurrent query per row (at most 100 records each), grouped afterwards.
        val pages = rows.map { async { records(s.byRow, it.pid, 100, true) } }.awaitAll()
        // A page of exactly 100 also counts as possibly truncated, since a full page cannot be
        // told apart from a cut-off one.
        groupSaves(pages) to pages.any { it.size >= 100 }
    }

    /** Records of one transaction, narrowed to the requested entities. */
    suspend fun details(txn: String, entities: List<String>): List<AuditRecord> {
        val s = spec ?: return emptyList()
        // Narrowing happens after the fetch, so matches beyond the first 500 records are never
        // seen. An empty entities list yields nothing.
        return records(s.byTxn, txn, 500, false).filter { it.entity in entities }
    }

    private fun recordOf(obj: JsonObject): AuditRecord = AuditRecord(
        pid = obj.text("pid"),
        tstamp = obj.text("tstamp"),
        txn = obj.text("txn"),
        action = obj.text("action"),
        entity = obj.text("entity"),
        refPid = obj.text("refPid"),
        actor = obj.text("actor"),
        actorKind = obj.text("actorKind"),
        changes = ((obj["auditLines"] as? JsonArray) ?: emptyList()).map { l ->
            val line = l.jsonObject
            AuditChange(line.text("field"), line.maybe("oldValue"), line.maybe("newValue"))
        },
        via = obj.maybe("via")?.ifBlank { null },
    )

    /**
     * A missing, non-primitive or JSON null value becomes an empty string. maybe keeps null
     * distinct.
     */
    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun JsonObject.maybe(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}

/**
 * The records of [pages] grouped into saves, one per transaction and newest first. A record
 * read through several rows counts once; the save takes its moment, actor and route from its
 * newest record.
 */
internal fun groupSaves(pages: List<List<AuditRecord>>): List<AuditSave> =
    pages.flatten().distinctBy { it.pid }.groupBy { it.txn }.values
        .map { records ->
            val newest = records.maxBy { it.tstamp }
            AuditSave(newest.txn, newest.tstamp, newest.actor, newest.actorKind, records, records.firstNotNullOfOrNull { it.via })
        }
        .sortedByDescending { it.tstamp }

package com.dratetor.gen2.ui.flow

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * A [FlowReader] that runs each station's reader document against the GraphQL server and extracts
 * the row from the response.
 */
class GraphQLFlowReader(
    private val graphql: GraphQLClient,
    private val limit: Int,
    /** The chosen tenant's code — bound into a linked reader that scopes by the tenant. */
    private val tenantCode: String?,
) : FlowReader {
    override suspend fun row(station: FlowStation, id: String): JsonObject? {
        return try {
            val data = graphql.execute(
                station.row,
                buildJsonObject { put(station.idArg, id) },
            )
            data[station.rowField] as? JsonObject
        } catch (e: ServerException) {
            null // a failed read yields no row
        }
    }

    override suspend fun linked(station: FlowStation, parents: List<JsonObject>): LinkedRows? {
        // A station missing any of these has no linked read.
        val document = station.linked ?: return null
        val field = station.linkedField ?: return null
        val member = station.linkMember ?: return null
        // A tenant-scoped reader with no tenant code returns null before any request is sent.
        if (station.requiresTenantCode && tenantCode.isNullOrEmpty()) return null
        return try {
            // A ServerException in any request cancels the sibling requests and turns the whole
            // read into null.
            coroutineScope {
                // Only the first limit parents are read, concurrently, each asking for its first
                // limit rows from offset 0.
                val pages = parents.take(limit).map { parent ->
                    async {
                        val request = buildJsonObject {
                            put("linkedTo", buildJsonObject {
                                put("field", member)
                                put("pid", idOf(parent))
                            })
                            put("limit", limit)
                            put("offset", 0)
                            if (station.requiresTenantCode) put("tenantCode", tenantCode)
                        }
                        graphql.execute(document, buildJsonObject { put("request", request) })
                            .get(field) as? JsonObject
                    }
                }.awaitAll()
                // one missing page holds back the whole linked read
                if (pages.any { it == null }) return@coroutineScope null
                val loaded = pages.filterNotNull()
                val rows = loaded.flatMap {
                    (it["rows"] as? JsonArray).orEmpty().map { v -> v.jsonObject }
                }
                // Rows left beyond each page, summed: totalRows 12 with 5 rows returned adds 7. A
                // missing totalRows adds 0, and the floor keeps a short count from going negative.
                val more = loaded.sumOf {
                    val got = (it["rows"] as? JsonArray)?.size ?: 0
                    maxOf(0, ((it["totalRows"] as? JsonPrimitive)?.intOrNull ?: got) - got)
                }
                LinkedRows(rows, more)
            }
        } catch (e: ServerException) {
            null // a failed linked read yields no rows
        }
    }

    /**
     * The instances a station's [read] opens onto: the rows in hand as they are, else the rows
     * linked to its parents (none when that read fails); with neither, no rows.
     */
    suspend fun open(station: FlowStation, read: StationRead): LinkedRows = when {
        read.rows != null -> LinkedRows(read.rows, read.more)
        read.parents != null -> linked(station, read.parents) ?: LinkedRows(emptyList(), 0)
        else -> LinkedRows(emptyList(), 0)
    }
}

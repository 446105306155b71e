/*
 * Fetches Day Book data through the GraphQL client, using query documents held by a DayBookSpec.
 * page sends the filters and paging window, then decodes the dayBook field into a DayBookPage with
 * serverJson. people runs the spec's optional people query and maps its rows to DayBookPerson
 * entries.
 */
package com.dratetor.gen2.ui.daybook

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.serverJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Reads — never writes.
 */
class DayBookRepository(private val graphql: GraphQLClient) {

    /**
     * One page of one screen's Day Book.
     */
    suspend fun page(
        spec: DayBookSpec,
        tab: String,
        period: Period,
        datedBy: DatedBy,
        createdBy: String?,
        limit: Int,
        offset: Int,
    ): DayBookPage {
        // Period bounds are sent as their toString forms, and datedBy is sent as its name.
        val data = graphql.execute(
            spec.document,
            buildJsonObject {
                put("screen", spec.name)
                put("tab", tab)
                put("from", period.from.toString())
                put("to", period.to.toString())
                put("datedBy", datedBy.name)
                // A null createdBy is sent as JSON null rather than left out.
                put("createdBy", createdBy)
                put("limit", limit)
                put("offset", offset)
            },
        )

        // A missing dayBook field throws IllegalStateException instead of giving an empty page.
        val payload = data["dayBook"]
            ?: error("The Day Book came back empty.")
        return serverJson.decodeFromJsonElement(DayBookPage.serializer(), payload)
    }

    /**
     * The people a screen's Day Book can be filtered by, sorted by name.
     * Answers empty when the screen has no people query, the query fails,
     * or it returns no rows.
     */
    suspend fun people(spec: DayBookSpec): List<DayBookPerson> {
        val document = spec.people ?: return emptyList()
        val field = spec.peopleField ?: return emptyList()
        // Any exception from the call is swallowed, so a failed request yields an empty list.
        val data = runCatching {
            graphql.execute(
                document,
                buildJsonObject { putJsonObject("request") { put("limit", PEOPLE) } },
            )
        }.getOrNull() ?: return emptyList()
        val rows = (data[field] as? JsonObject)?.get("rows")?.jsonArray
            ?: return emptyList()
        // Sorting on lowercase names keeps case from splitting the order, so "bob" falls between
        // "Alice" and "Carol".
        return rows
            .mapNotNull { row ->
                val obj = row.jsonObject
                // Rows without a readable pid are dropped, and a missing person field shows the
                // pid as the name.
                val pid = obj["pid"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val name = obj[spec.person]?.jsonPrimitive?.contentOrNull ?: pid
                DayBookPerson(pid, name)
            }
            .sortedBy { it.name.lowercase() }
    }

    private companion object {
        /** Limit sent with the people request. */
        const val PEOPLE = 500
    }
}

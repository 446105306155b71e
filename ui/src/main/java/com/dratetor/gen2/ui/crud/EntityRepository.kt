/*
 * Runs the GraphQL reads and writes behind generic entity screens and pickers. Each method builds
 * a variables object, executes a document given by the caller or the spec, and reads the result
 * from the response under a field name taken from EntitySpec, PickerSpec or RelationshipSpec. A
 * missing or wrongly typed response field yields an empty list, an empty page or null, except in
 * save. An operation whose spec lacks the needed document or field throws ServerException with
 * code 0 before any request is sent.
 */
package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class EntityRepository(private val graphql: GraphQLClient) {

    suspend fun search(
        spec: EntitySpec,
        document: String,
        request: JsonObject,
    ): Page {
        // Throws before calling the server when the spec has no search field.
        val field = spec.searchField ?: throw ServerException("${spec.label} has no search.", 0)
        // The request object is sent under the spec's own argument name, or under "request" when
        // the spec gives none.
        val variables = buildJsonObject { put(spec.searchArg ?: "request", request) }
        // A response without an object under the field is treated as an empty result with a total
        // of 0.
        val page = graphql.execute(document, variables)[field] as? JsonObject
            ?: return Page(emptyList(), 0)
        val rows = (page["rows"] as? JsonArray).orEmpty().map { it.jsonObject }
        val total = page["totalRows"]?.let(::intOrZero) ?: 0
        return Page(rows, total)
    }

    suspend fun all(spec: EntitySpec, document: String, tenantCode: String?): List<JsonObject> {
        val variables = buildJsonObject {
            // tenantCode is sent only when the spec asks for it and the caller has one; otherwise
            // the variables object is empty.
            if (spec.listNeedsTenantCode && tenantCode != null) put("tenantCode", tenantCode)
        }
        return (graphql.execute(document, variables)[spec.listField] as? JsonArray).orEmpty()
            .map { it.jsonObject }
    }

    suspend fun related(
        parent: EntitySpec,
        relationship: RelationshipSpec,
        pid: String,
    ): List<JsonObject> {
        val document = relationship.rowsDocument ?: return emptyList()
        val variables = buildJsonObject { put("pid", pid) }
        // Rows are nested under the parent's single-row field and then under the relationship's
        // name; a missing level at either point gives an empty list.
        return ((graphql.execute(document, variables)[parent.singleField] as? JsonObject)
            ?.get(relationship.name) as? JsonArray).orEmpty().map { it.jsonObject }
    }

    suspend fun get(spec: EntitySpec, pid: String): JsonObject? {
        val variables = buildJsonObject { put("pid", pid) }
        // Returns null both when the row is absent and when the field is not an object.
        return graphql.execute(spec.documents.get, variables)[spec.singleField] as? JsonObject
    }

    suspend fun save(spec: EntitySpec, input: JsonObject): JsonObject {
        val document = spec.documents.upsert ?: throw ServerException("${spec.label} cannot be changed.", 0)
        val variables = buildJsonObject { put("input", input) }
        // Unlike the reads, a missing row here is an error, because callers need the saved row
        // back.
        return graphql.execute(document, variables)[spec.upsertField] as? JsonObject
            ?: throw ServerException("The server did not answer with the row.", 0)
    }

    suspend fun delete(spec: EntitySpec, pid: String) {
        val document = spec.documents.delete ?: throw ServerException("${spec.label} cannot be deleted.", 0)
        // The response is not read, so success means only that execute returned without throwing.
        graphql.execute(document, buildJsonObject { put("pid", pid) })
    }

    /**
     * `PickerSpec.options`. Searchable sources do the search on the server
     * (`searchTerm` + `limit`); the rest arrive whole and are filtered here.
     */
    suspend fun options(
        picker: PickerSpec,
        term: String,
        limit: Int,
        tenantCode: String?,
    ): List<JsonObject> {
        // For example, "  ab " becomes "ab"; a term of only spaces becomes empty and matches every
        // row.
        val needle = term.trim()
        picker.searchArg?.let { argument ->
            val request = buildJsonObject {
                // A blank term is left out, so the server receives only the limit.
                if (needle.isNotEmpty()) put("searchTerm", needle)
                put("limit", limit)
            }
            val variables = buildJsonObject { put(argument, request) }
            val page = graphql.execute(picker.options, variables)[picker.optionsField] as? JsonObject
            return (page?.get("rows") as? JsonArray).orEmpty().map { it.jsonObject }
        }
        val variables = buildJsonObject {
            if (picker.listNeedsTenantCode && tenantCode != null) put("tenantCode", tenantCode)
        }
        val all = (graphql.execute(picker.options, variables)[picker.optionsField] as? JsonArray)
            .orEmpty().map { it.jsonObject }
        return all
            .filter { needle.isEmpty() || rowLabel(it, picker.displayFields).contains(needle, true) }
            .take(limit)
    }

    /** Resolves a pid to its row. */
    suspend fun lookup(picker: PickerSpec, pid: String): JsonObject? {
        val variables = buildJsonObject { put("pid", pid) }
        return graphql.execute(picker.lookup, variables)[picker.lookupField] as? JsonObject
    }

    /** Attaches [pid] to the parent's relationship by saving the parent. */
    suspend fun link(
        parent: EntitySpec,
        parentPid: String,
        relationship: RelationshipSpec,
        pid: String,
    ) {
        val input = buildJsonObject {
            put("pid", parentPid)
            // The relationship array holds only the new pid entry.
            putJsonArray(relationship.name) { add(buildJsonObject { put("pid", pid) }) }
        }
        // Goes through save, so a parent without an upsert document throws here.
        save(parent, input)
    }
}

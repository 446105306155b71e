/*
 * Fetches the child rows linked to a saved root row, either through one page of a link query or
 * from a relationship array inside the root row, and stores them in the controller's tree state
 * under the node's path. A ServerException becomes a message for that path in setProblems instead.
 * Both writes are skipped when setOwner for the parent no longer returns rowId, so a read that
 * finishes after the selection changed cannot overwrite newer state.
 */
package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Reads one set: the child rows linked to the saved root `rowId`, through the
 * link read when [links] names one (one page of at most 1000 rows), else from
 * the relationship field of the rows document. The rows, or the failure, are
 * dropped when the set's owner no longer has `rowId`.
 */
internal suspend fun CompositeFormController.readSetRows(
    links: LinksSpec,
    rowId: String,
    node: NodeSpec,
    parent: NodeSpec,
) {
    try {
        val rows = if (links.read != null && links.linkMember != null) {
            // Read once, so the value that passes the null check is the same value written into
            // the parameters.
            val tenantCode = this.tenantCode
            val parameters = buildJsonObject {
                // The tenant code is sent only when the link spec requires it and one is present;
                // otherwise the key is left out.
                if (links.requiresTenantCode && tenantCode != null) {
                    put("tenantCode", tenantCode)
                }
                // The linkedTo filter selects rows whose linkMember field points at the root row
                // id.
                put(
                    "linkedTo",
                    buildJsonObject {
                        put("field", links.linkMember)
                        put("pid", rowId)
                    },
                )
                // Only one page is requested (the same value as LINK_SET_CAP), so a larger set is
                // rejected below rather than read in part.
                put("limit", 1000)
            }
            // The parameters go under the variable c0, and the page is read back from the c0 field
            // of the result.
            val data = graphql.execute(
                document = links.read,
                variables = buildJsonObject { put("c0", parameters) },
            )
            val page = data["c0"] as? JsonObject
            // If rows is missing or is not an array, the result is an empty set, not an error.
            val found = (page?.get("rows") as? JsonArray)
                ?.map { it.jsonObject } ?: emptyList()
            // If totalRows is absent or not an int, the fetched count is used, so the check
            // passes; with totalRows 1200 and 1000 rows found, it throws.
            val total = (page?.get("totalRows") as? JsonPrimitive)
                ?.intOrNull ?: found.size
            if (total > found.size) {
                throw ServerException(
                    "${node.label}: $total links, more than this screen " +
                        "changes at once. Change them from the " +
                        "${node.entityLabel} screen.",
                    0,
                )
            }
            found
        } else {
            // Without a link read, the root row is fetched by pid and its relationship array is
            // used; missing names become empty strings.
            val data = graphql.execute(
                document = links.rowsDocument.orEmpty(),
                variables = buildJsonObject { put("pid", rowId) },
            )
            // Unlike the link path, a missing row or a non-array relationship throws here.
            val row = data[links.rowsField.orEmpty()] as? JsonObject
            (row?.get(node.relationship.orEmpty()) as? JsonArray)
                ?.map { it.jsonObject }
                ?: throw ServerException("${node.label} could not be read.", 0)
        }
        // The new list replaces any earlier entry for node.path.
        state.update { current ->
            if (setOwner(parent, current) != rowId) current
            else current.copy(
                tree = current.tree.copy(sets = current.tree.sets + (node.path to rows)),
            )
        }
    } catch (error: ServerException) {
        // Only the problem is added; rows already in sets for this path stay.
        state.update { current ->
            if (setOwner(parent, current) != rowId) current
            else current.copy(
                setProblems = current.setProblems + (node.path to error.message.orEmpty()),
            )
        }
    }
}

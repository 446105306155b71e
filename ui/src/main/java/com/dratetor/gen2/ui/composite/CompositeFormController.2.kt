/*
 * Loads the related rows shown under a node for one owner row and stores them, or a read problem,
 * in state keyed by the node's path. The state is cleared at once, then a coroutine fetches, and a
 * reply is applied only while the parent's owner still matches the requested row id.
 */
package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class CompositeFormController(
    val spec: CompositeSpec,
    val root: NodeSpec,
    val id: String?,
    private val graphql: GraphQLClient,
    private val scope: CoroutineScope,
    private val tenantCode: String?,
    private val timeZone: String?,
    user: CurrentUser,
    justSaved: Boolean = false,
    val from: CompositeSource? = null,
) {
    fun readSet(parent: NodeSpec, node: NodeSpec, rowId: String) {
        val links = node.links ?: return
        // The old set and its problem are cleared before reading, so rows of a previous owner are
        // never shown under the new one.
        _state.update { it.copy(tree = it.tree.copy(sets = it.tree.sets - node.path), setProblems = it.setProblems - node.path) }
        // An empty row id leaves the set cleared and sends no request.
        if (rowId.isEmpty()) return
        scope.launch {
            try {
                val got = graphql.execute(links.rowsDocument, buildJsonObject { put(links.idVariable, rowId) })
                // The reply's rowsField object is indexed by the relationship name; a missing
                // object or key, or a non-array, gives null.
                val rows = (got[links.rowsField] as? JsonObject)?.get(node.relationship ?: "") as? JsonArray
                val found = rows?.map { it.jsonObject }
                    ?: throw ServerException("${node.label} could not be read.", 0)
                _state.update { s ->
                    val now = setOwner(parent, s)
                    // A reply for an owner no longer current is dropped.
                    if (now != rowId) s else s.copy(tree = s.tree.copy(sets = s.tree.sets + (node.path to found)))
                }
            } catch (e: ServerException) {
                // If the owner moved from "7" to "9" before the reply for "7", setOwner yields "9"
                // and nothing is stored.
                _state.update { s ->
                    if (setOwner(parent, s) != rowId) s else s.copy(setProblems = s.setProblems + (node.path to (e.message ?: "")))
                }
            }
        }
    }
}

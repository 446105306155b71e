/*
 * Sends a GraphQL mutation that resets the authenticator for the user given by rowId, sent as pid.
 * It then increments version.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.runtime.MutableIntState
import com.dratetor.gen2.ui.data.GraphQLClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// resetAuthenticator mutation
suspend fun resetAuthenticator(graphql: GraphQLClient, rowId: String, version: MutableIntState) {
    val vars = buildJsonObject { put("pid", rowId) }
    graphql.execute("mutation ResetAuthenticator(\$pid: ID!) {\n  resetAuthenticator(user: \$pid)\n}", vars)
    // Reached only if execute returns without throwing.
    version.intValue++
}

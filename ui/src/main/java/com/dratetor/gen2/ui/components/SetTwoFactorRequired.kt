/*
 * Sends a GraphQL mutation that sets whether two-factor is required for a target and pid, then
 * calls onChanged.
 */
package com.dratetor.gen2.ui.components

import com.dratetor.gen2.ui.data.GraphQLClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// setTwoFactorRequired mutation
suspend fun setTwoFactorRequired(graphql: GraphQLClient, target: String, pid: String, enabled: Boolean, onChanged: () -> Unit) {
    val vars = buildJsonObject {
        put("target", target)
        put("pid", pid)
        // target goes as a JSON string into the TwoFactorTarget argument; enabled becomes the
        // required Boolean.
        put("required", enabled)
    }
    graphql.execute("mutation SetTwoFactorRequired(\$target: TwoFactorTarget!, \$pid: ID!, \$required: Boolean!) {\n  setTwoFactorRequired(target: \$target, pid: \$pid, required: \$required)\n}", vars)
    // Skipped if execute throws.
    onChanged()
}

/*
 * Sends a GraphQL mutation that changes a user's account email to address. It then sets newEmail
 * to null and increments version so anything reading that counter can react.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.data.GraphQLClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// changeAccountEmail mutation
suspend fun changeAccountEmail(graphql: GraphQLClient, rowId: String, address: String, newEmail: MutableState<String?>, version: MutableIntState) {
    val vars = buildJsonObject {
        put("pid", rowId)
        put("email", address)
    }
    graphql.execute("mutation ChangeAccountEmail(\$pid: ID!, \$email: String!) {\n  changeAccountEmail(user: \$pid, email: \$email)\n}", vars)
    // These updates run only after execute returns; if it throws, newEmail and version keep their
    // old values.
    newEmail.value = null
    version.intValue++
}

package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.serverUrl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * POSTs one operation document, reads back its `data` object, and turns the
 * server's own wording into a thrown [ServerException].
 */
class GraphQLClient(private val http: HttpClient) {
    /**
     * POST one operation. [quiet] marks the request as a background one.
     * Returns the operation's `data` object; throws [ServerException] carrying
     * the server's own message.
     */
    suspend fun execute(document: String, variables: JsonObject = JsonObject(emptyMap()), quiet: Boolean = false): JsonObject {
        val response = http.post(serverUrl("graphql")) {
            if (quiet) quietly()
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("query", document)
                put("variables", variables)
            })
        }
        // A non-2xx reply throws before the body is read, with a fixed message for that status.
        if (!response.status.isSuccess()) throw ServerException(statusMessage(response.status.value), response.status.value)
        val body = response.body<JsonObject>()
        val errors = body["errors"] as? JsonArray
        // Any error entry makes this throw, even when `data` came back alongside it; callers
        // needing partial results use executePartial.
        if (!errors.isNullOrEmpty()) {
            val message = errors.mapNotNull { it.jsonObject["message"]?.jsonPrimitive?.contentOrNull }.joinToString("\n")
            // The status is 200 because the HTTP call itself succeeded. The fallback covers errors
            // that carry no readable message.
            throw ServerException(message.ifBlank { "The server could not do that." }, 200)
        }
        // A missing, null or non-object `data` becomes an empty object rather than a failure.
        return body["data"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /**
     * POST one operation and keep `data` together with the server's error
     * messages joined by newlines, or null when there are none.
     */
    suspend fun executePartial(document: String, variables: JsonObject = JsonObject(emptyMap())): Pair<JsonObject, String?> {
        // Always sent without quietly(), unlike execute.
        val response = http.post(serverUrl("graphql")) {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("query", document)
                put("variables", variables)
            })
        }
        if (!response.status.isSuccess()) throw ServerException(statusMessage(response.status.value), response.status.value)
        val body = response.body<JsonObject>()
        // Errors with no message, or only blank ones, give null, so the caller sees them as no
        // error.
        val errorMessage = (body["errors"] as? JsonArray)
            ?.mapNotNull { it.jsonObject["message"]?.jsonPrimitive?.contentOrNull }?.joinToString("\n")?.takeIf { it.isNotBlank() }
        return (body["data"] as? JsonObject ?: JsonObject(emptyMap())) to errorMessage
    }

    private fun statusMessage(status: Int): String = when (status) {
        401 -> "You are signed out. Sign in again."
        403 -> "You are not allowed to do that."
        423 -> "This session is locked."
        else -> "The server answered $status. Try again."
    }
}

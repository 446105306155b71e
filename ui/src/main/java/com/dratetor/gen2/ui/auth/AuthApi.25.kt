package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * HTTP client for the auth endpoints under `api/auth/` on [serverUrl]. A failed response is
 * read for its `message` and `next` and thrown as a [ServerException].
 */
class AuthApi(engine: HttpClientEngine = platformEngine()) {

    private val json = Json {
        // Extra fields from the server don't fail decoding.
        ignoreUnknownKeys = true
        // Null values are left out of request bodies.
        explicitNulls = false
    }

    private val http = HttpClient(engine) {
        // Non-2xx responses return normally instead of throwing, so the error body can still be
        // read for its message and next step.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
    }

    /**
     * Confirms the account's email with the given code and returns the resulting onboarding
     * status.
     */
    suspend fun confirmEmail(account: String, code: String): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/" + "email/confirm")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(ConfirmEmailBody(account, code))
        }
        if (response.status.isSuccess()) return response.body()
        // The error body is read with the same shape; a body that can't be read falls back to defaults.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // An empty or whitespace-only message also gets the generic text.
        val message = failure?.message?.ifBlank { null } ?: "Something went wrong. Try again."
        // The HTTP status code goes along with the message.
        throw ServerException(message, response.status.value, failure?.next ?: "NONE")
    }

    private companion object
}

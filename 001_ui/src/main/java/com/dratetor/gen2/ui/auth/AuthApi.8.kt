package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Client for the server's `api/auth` endpoints. */
class AuthApi(private val http: HttpClient) {

    private companion object

    /** Sets the password and recovery PIN. */
    suspend fun onboard(password: String, pin: String): OnboardingStatus =
        post("onboard", OnboardingRequest(password, pin))

    /** Confirms the saved password and PIN. */
    suspend fun confirm(password: String, pin: String?, pinConfirmed: Boolean): OnboardingStatus =
        post("confirm", ConfirmRequest(password, pin, pinConfirmed))

    /** Unlock an already-onboarded server. */
    suspend fun unlock(password: String): OnboardingStatus = post("unlock", PasswordBody(password))

    /**
     * Inline with a reified type so setBody keeps B's type information for serialization; a plain
     * generic would lose it.
     */
    private suspend inline fun <reified B : Any> post(
        path: String,
        body: B,
    ): OnboardingStatus {
        val response =
            http.post(serverUrl("api/auth/$path")) {
                // The JSON content type lets content negotiation choose a serializer for the body.
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        if (response.status.isSuccess()) return response.body()
        // A refused reply may still carry a status with a message and the next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        val reason =
            failure?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
        // The HTTP status code is always passed on; next falls back to NONE when the error body
        // can't be read.
        throw ServerException(
            reason,
            response.status.value,
            failure?.next ?: "NONE",
        )
    }
}

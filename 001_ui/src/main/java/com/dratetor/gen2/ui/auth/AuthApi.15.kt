package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    private companion object

    /**
     * Posts [email] to the resend endpoint and returns the onboarding status.
     *
     * Throws [ServerException] when the server answers with a non-success status.
     */
    suspend fun resendCode(email: String): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/" + "otp/resend")) {
            method = HttpMethod.Post
            // The JSON content type lets the client serialize EmailBody as JSON.
            contentType(ContentType.Application.Json)
            setBody(EmailBody(email))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // An error response may still carry a status with a message and the next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or unreadable message falls back to fixed text, so the thrown exception always
        // carries something to show.
        val message = failure?.message?.takeUnless { it.isBlank() } ?: "Something went wrong. Try again."
        // Without a readable body, the next step defaults to "NONE"; the HTTP status code is
        // always kept.
        throw ServerException(message, response.status.value, failure?.next ?: "NONE")
    }
}

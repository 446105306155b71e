package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    private companion object

    suspend fun signOut(): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/" + "signout")) {
            method = HttpMethod.Post
        }
        if (response.status.isSuccess()) {
            return response.body<OnboardingStatus>()
        }
        // An error response may still carry an onboarding status with a message and next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A missing or blank server message falls back to generic retry text.
        val message = failure?.message?.takeUnless { it.isBlank() } ?: "Something went wrong. Try again."
        // An unparsable error body leaves next as "NONE"; the HTTP status code still reaches the
        // caller.
        throw ServerException(message, response.status.value, failure?.next ?: "NONE")
    }
}

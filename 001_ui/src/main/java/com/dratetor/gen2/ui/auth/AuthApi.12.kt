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
     * Posts the purpose and email to the auth API and returns the work challenge.
     * On an error response, the body is read as an [OnboardingStatus] and a
     * [ServerException] is thrown with its message, the HTTP status and its next step.
     */
    suspend fun challenge(purpose: String, email: String): WorkChallenge {
        val response = http.request(serverUrl("api/auth/" + "challenge")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(ChallengeBody(purpose, email))
        }
        if (response.status.isSuccess()) {
            return response.body<WorkChallenge>()
        }
        // An error body that can't be read as an OnboardingStatus yields null instead of throwing,
        // so the HTTP status still reaches the ServerException.
        val status = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank message counts as missing and falls back to the generic text.
        val message = status?.message?.ifBlank { null } ?: "Something went wrong. Try again."
        throw ServerException(message, response.status.value, status?.next ?: "NONE")
    }
}

package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.isSuccess

class AuthApi(
    private val http: HttpClient,
) {
    private companion object

    /** Posts to the email-code sign-in endpoint and returns the parsed result. */
    suspend fun signInEmailCode(): SignInResult {
        val response = http.post(serverUrl("api/auth/signin/email-code"))
        // Any 2xx status counts as success.
        if (response.status.isSuccess()) return response.body()
        // an error response may carry { next, message }; surface it to the user
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // If the error body won't parse or its message is blank, a generic message and next "NONE"
        // are used; the HTTP status code is always kept.
        throw ServerException(
            message = failure?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            statusCode = response.status.value,
            next = failure?.next ?: "NONE"
        )
    }
}

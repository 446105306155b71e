package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    /** Posts to the auth lock endpoint and returns the resulting onboarding status. */
    suspend fun lock(): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/lock")) {
            method = HttpMethod.Post
        }
        if (!response.status.isSuccess()) {
            // The error body may not parse as OnboardingStatus; a decode failure becomes null, so
            // the HTTP status still reaches the caller instead of a decoding error.
            val body = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // Every non-2xx reply throws, so the return below only runs on success.
            throw ServerException(
                message = body?.message?.takeIf { it.isNotBlank() } ?: GENERIC_MESSAGE,
                status = response.status.value,
                next = body?.next ?: NEXT_NONE,
            )
        }
        return response.body()
    }

    private companion object {
        private const val NEXT_NONE = "NONE"

        /** Shown when the server's reply carries no usable message. */
        private const val GENERIC_MESSAGE = "Something went wrong. Try again."
    }
}

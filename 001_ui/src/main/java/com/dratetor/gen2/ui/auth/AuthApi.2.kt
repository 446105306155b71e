package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    /** Fetches the current session, or throws a [ServerException] built from the server's error body. */
    suspend fun session(): Session {
        val response = http.request(serverUrl("api/auth/session")) {
            method = HttpMethod.Get
        }
        // Any 2xx status decodes as a Session; every other status throws below.
        if (response.status.isSuccess()) return response.body()
        // An error response may carry an onboarding status with a message and the next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // An unreadable body or blank message falls back to generic text, and a missing next step
        // to "NONE".
        throw ServerException(
            failure?.message?.ifBlank { null } ?: "Something went wrong. Try again.",
            response.status.value,
            failure?.next ?: "NONE",
        )
    }

    private companion object {
        const val SIGN_UP = "signup"

        const val NEXT_PROOF = "PROOF"

        const val CANNOT_CHECK = "We could not check this sign-up. Please try again."
    }
}

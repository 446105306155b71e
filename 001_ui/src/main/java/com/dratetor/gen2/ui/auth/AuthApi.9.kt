package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    private companion object {
        private const val EMAIL_CODE_ENDPOINT = "api/auth/confirm/email-code"
    }

    /**
     * Returns the parsed status only on a 2xx response; any other status is thrown as
     * ServerException and never returned.
     */
    suspend fun sendConfirmCode(): OnboardingStatus {
        val response = http.post(serverUrl(EMAIL_CODE_ENDPOINT))
        if (response.status.isSuccess()) {
            return response.body<OnboardingStatus>()
        } else {
            // The error body has the same OnboardingStatus shape. Parse leniently so a
            // body we can't read still surfaces as a friendly error instead of crashing.
            val body = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // A blank message counts as missing, and a missing next step becomes "NONE", so
            // callers always receive both values.
            throw ServerException(
                body?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                response.status.value,
                body?.next ?: "NONE",
            )
        }
    }

}

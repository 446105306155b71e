package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.isSuccess

class AuthApi(
    private val http: HttpClient,
) {
    private companion object

    suspend fun signInSecurity(): SignInSecurity {
        val response = http.get {
            url(serverUrl("api/auth/" + "security"))
        }

        // Only 2xx responses are decoded as SignInSecurity; every other status throws.
        if (response.status.isSuccess()) {
            return response.body()
        }

        // Error responses carry an OnboardingStatus with a message and the next step.
        val parsed = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or unparseable error body falls back to the generic text, so a decode failure
        // never hides the HTTP status.
        val message = parsed?.message?.takeIf(String::isNotBlank)
            ?: "Something went wrong. Try again."

        throw ServerException(
            message,
            response.status.value,
            parsed?.next ?: "NONE",
        )
    }

}

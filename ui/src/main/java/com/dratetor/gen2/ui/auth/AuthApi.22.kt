package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.isSuccess

// removeAuthenticator posts to the server's authenticator removal endpoint and returns the
// onboarding status, or throws a ServerException built from the failure body.
class AuthApi(private val http: HttpClient) {
    private companion object

    suspend fun removeAuthenticator(): OnboardingStatus = post("authenticator/remove")

    private suspend fun post(path: String): OnboardingStatus {
        // Paths sit under api/auth/, so "authenticator/remove" posts to
        // api/auth/authenticator/remove.
        val resp = http.post(serverUrl("api/auth/$path"))
        if (resp.status.isSuccess()) return resp.body()
        // A failure body that doesn't parse as OnboardingStatus still throws, using the generic
        // message, the HTTP status code and "NONE".
        val err = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            resp.status.value,
            err?.next ?: "NONE",
        )
    }
}

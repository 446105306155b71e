/*
 * Posts to the server's auth endpoints, decoding success bodies and otherwise raising a
 * ServerException that carries the status code.
 */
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

    /**
     * Reified T lets body() decode into the caller's return type.
     */
    private suspend inline fun <reified T> post(
        path: String,
    ): T {
        val response = http.request(serverUrl("api/auth/$path")) {
            method = HttpMethod.Post
        }
        if (response.status.isSuccess()) return response.body()

        // Error responses carry an OnboardingStatus body with a message and the next step.
        val err = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // An undecodable body or a blank message falls back to the generic text, and next defaults
        // to NONE.
        val msg = err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
        throw ServerException(msg, response.status.value, err?.next ?: "NONE")
    }

    /**
     * Posts with no body to api/auth/authenticator/start.
     */
    suspend fun startAuthenticator(): AuthenticatorStart = post("authenticator/start")

}

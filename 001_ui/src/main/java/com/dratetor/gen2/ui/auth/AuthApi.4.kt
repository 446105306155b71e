package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * REST bridge for the auth endpoints (`/api/auth/...`).
 */
class AuthApi(private val http: HttpClient) {

    private companion object

    /** Exchange a one-time sign-in [code] for a [SignInResult]. Non-2xx throws [ServerException] carrying
     *  the server's user-facing `message` (or a generic line), the HTTP status and the account's `next`
     *  onboarding stage (`"NONE"` when the error body has none). */
    suspend fun signInCode(code: String): SignInResult =
        http.request {
            url(serverUrl("api/auth/" + "signin/code"))
            method = HttpMethod.Post
            // Declares JSON so content negotiation serializes CodeBody.
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }.let { response ->
            if (response.status.isSuccess()) {
                response.body<SignInResult>()
            } else {
                // An error body that can't be read as OnboardingStatus yields null here instead of
                // throwing, so the caller still gets a ServerException with the generic line and
                // "NONE".
                val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
                // A blank server message counts as missing and falls back to the generic line.
                val message = failure?.message
                    ?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
                throw ServerException(message, response.status.value, failure?.next ?: "NONE")
            }
        }

}

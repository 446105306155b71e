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
     * Signs in with email + password.
     *
     * On success returns a [SignInResult]. Otherwise throws [ServerException]
     * carrying the server's message, the HTTP status and the onboarding step
     * the user should be taken to next.
     *
     * @param tenantCode optional tenant code sent with the credentials.
     */
    suspend fun signIn(
        email: String,
        password: String,
        tenantCode: String? = null,
    ): SignInResult {
        val res = http.request(serverUrl("api/auth/signin")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(SignInBody(email, password, tenantCode))
        }
        // Any 2xx status counts as success and is decoded as SignInResult; every other status
        // takes the error path below.
        if (res.status.isSuccess()) return res.body()

        // A failed sign-in carries an onboarding status; a body that can't be
        // decoded falls back to a generic message and "NONE" as next step.
        val status = runCatching { res.body<OnboardingStatus>() }.getOrNull()
        // A decoded status whose message is null or blank also gets the generic text, so callers
        // never see an empty message.
        val message = status?.message?.takeIf { it.isNotBlank() }
            ?: "Something went wrong. Try again."
        // The HTTP status code is passed on even when the body could not be decoded.
        throw ServerException(
            message,
            res.status.value,
            status?.next ?: "NONE",
        )
    }
}

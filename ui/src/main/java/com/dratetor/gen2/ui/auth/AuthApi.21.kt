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
import kotlinx.serialization.Serializable

class AuthApi(private val http: HttpClient) {

    /** The code the user typed. */
    @Serializable private data class CodeBody(val code: String)

    /** Confirms the authenticator code with the server. */
    suspend fun confirmAuthenticator(code: String): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/" + "authenticator/confirm")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }
        /**
         * Only a 2xx status is read as the new onboarding status; any other status falls through
         * to the failure path.
         */
        if (response.status.isSuccess()) return response.body()

        // The error reply may not parse; fall back to a generic message and "NONE" as next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        /**
         * A blank message counts as missing, so the user never sees an empty error.
         */
        val message = failure?.message?.takeIf(String::isNotBlank) ?: "Something went wrong. Try again."
        /**
         * Carries the HTTP status code along with the next step.
         */
        throw ServerException(message, response.status.value, failure?.next ?: "NONE")
    }

    private companion object
}

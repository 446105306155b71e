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
     * Any non-2xx response throws ServerException instead of returning a status.
     */
    suspend fun startEmailChange(email: String, password: String): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/email/change")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(EmailChangeBody(email, password))
        }
        return if (response.status.isSuccess()) response.body<OnboardingStatus>()
        else {
            // Error responses may carry an onboarding status with a message and the next step
            val err = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // A blank or unparseable error body still gives a generic message and next step
            // "NONE", alongside the HTTP status code.
            throw ServerException(err?.message.orEmpty().ifBlank { "Something went wrong. Try again." }, response.status.value, err?.next ?: "NONE")
        }
    }
}

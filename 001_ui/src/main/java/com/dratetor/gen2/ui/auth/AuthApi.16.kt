package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.data.ServerException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(
    private val http: HttpClient,
) {

    private companion object

    suspend fun forgotPassword(email: String): OnboardingStatus {
        val response = http.post(serverUrl("api/auth/password/forgot")) {
            contentType(ContentType.Application.Json)
            setBody(EmailBody(email))
        }
        // Any non-2xx status throws rather than returning a status.
        if (!response.status.isSuccess()) {
            // Error responses may carry a message and the next onboarding step.
            val error = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // An unreadable error body leaves error null, so the generic message and a "NONE" step
            // are used. A blank message also falls back to the generic text.
            throw ServerException(
                error?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                response.status.value,
                error?.next ?: "NONE",
            )
        }
        return response.body()
    }

}

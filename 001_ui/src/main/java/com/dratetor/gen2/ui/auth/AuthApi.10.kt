package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    private companion object

    // Posts the code to the server and returns the onboarding status,
    // or throws a ServerException built from the error response.
    suspend fun confirmItIsYou(code: String): OnboardingStatus {
        val response = http.post(serverUrl("api/auth/confirm")) {
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }
        if (response.status.isSuccess()) {
            return response.body<OnboardingStatus>()
        } else {
            // An error body that does not parse as OnboardingStatus becomes null, so the parse
            // failure never escapes; the ServerException then carries the generic message and
            // "NONE".
            val payload = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // A blank server message also falls back to the generic text.
            throw ServerException(
                payload?.message?.ifBlank { null } ?: "Something went wrong. Try again.",
                response.status.value,
                payload?.next ?: "NONE",
            )
        }
    }
}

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

    suspend fun acceptInvite(
        email: String,
        code: String,
        newPassword: String,
        termsVersion: String,
    ): OnboardingStatus {
        val response = http.post(serverUrl("$BASE/invite/accept")) {
            contentType(ContentType.Application.Json)
            setBody(AcceptInviteBody(email, code, newPassword, termsVersion))
        }
        // Any 2xx status counts as success.
        if (response.status.isSuccess()) return response.body<OnboardingStatus>()
        // A failed response may still carry an OnboardingStatus body; if it doesn't parse, err is
        // null and the exception gets the generic message and "NONE" as next.
        val err = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            err?.next ?: "NONE",
        )
    }

    private companion object {
        const val BASE = "api/auth"
    }
}

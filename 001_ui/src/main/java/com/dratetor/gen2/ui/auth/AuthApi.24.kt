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

    /** Posts the code that confirms an email change and returns the resulting onboarding status. */
    suspend fun finishEmailChange(code: String): OnboardingStatus {
        val res = http.post(serverUrl("api/auth/email/change/code")) {
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }
        // Only 2xx replies decode strictly; a malformed success body throws here.
        if (res.status.isSuccess()) return res.body()
        // An error reply may still carry a message and the next onboarding step
        val err = runCatching { res.body<OnboardingStatus>() }.getOrNull()
        // A blank or missing message falls back to generic text and a missing next step to "NONE";
        // the HTTP status code is always passed.
        throw ServerException(
            err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            res.status.value,
            err?.next ?: "NONE",
        )
    }

    private companion object
}

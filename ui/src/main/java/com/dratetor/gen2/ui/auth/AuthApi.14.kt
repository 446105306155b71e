/*
 * Posts an email and one-time code as JSON to the server's verify endpoint and returns the decoded
 * onboarding status. On any non-success status it reads the same shape from the error body and
 * throws a ServerException with that message, the HTTP status code and its next value.
 */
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
import kotlinx.serialization.Serializable

@Serializable
private class VerifyBody(val email: String, val code: String)

class AuthApi(private val http: HttpClient) {

    private companion object

    /**
     * POST /api/auth/otp/verify — `{email, code}` → [OnboardingStatus].
     */
    suspend fun verifyEmail(email: String, code: String): OnboardingStatus {
        val resp = http.post(serverUrl("api/auth/otp/verify")) {
            contentType(ContentType.Application.Json)
            setBody(VerifyBody(email, code))
        }
        if (resp.status.isSuccess()) return resp.body<OnboardingStatus>()
        // If the error body doesn't decode, err is null, so a blank or missing message falls back
        // to the generic text and next becomes "NONE".
        val err = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            resp.status.value,
            err?.next ?: "NONE",
        )
    }

}

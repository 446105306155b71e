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

    /** GET api/auth/signup/countries */
    suspend fun signUpCountries(): List<SignUpCountry> {
        val resp = http.request(serverUrl("api/auth/" + "signup/countries")) {
            method = HttpMethod.Get
        }
        // Only 2xx statuses are decoded as the country list.
        if (resp.status.isSuccess()) return resp.body<List<SignUpCountry>>()
        // Error responses may carry an OnboardingStatus with a message and the next step
        val failure = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
        // Blank or unparsable bodies fall back to a generic message and next step "NONE", so the
        // exception never carries null.
        throw ServerException(
            failure?.message?.takeIf { !it.isBlank() } ?: "Something went wrong. Try again.",
            resp.status.value,
            failure?.next ?: "NONE",
        )
    }
}

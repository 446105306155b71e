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

    suspend fun signUp(body: SignUpBody): OnboardingStatus {
        // Before the sign-up the app asks the server for a work challenge, solves it, and sends
        // the answer with the normal sign-up. If the server rejects the proof, retry once with a
        // fresh challenge.
        var lastArmorRejection: ServerException? = null
        repeat(2) {
            // Each attempt asks for a new challenge, so the second try never reuses the first
            // answer.
            val challenge = challenge("signup", body.email)
            val worked = WorkSolver.solve(challenge)
                ?: throw ServerException("We could not check this sign-up. Please try again.", 0)
            try {
                val response = http.request(serverUrl("api/auth/signup")) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    setBody(body.copy(proof = worked))
                }
                if (response.status.isSuccess()) return response.body<OnboardingStatus>()
                // A failed call may still carry a status body with a message and the next step.
                val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
                throw ServerException(
                    failure?.message?.takeUnless { it.isBlank() } ?: "Something went wrong. Try again.",
                    response.status.value,
                    failure?.next ?: "NONE",
                )
            } catch (e: ServerException) {
                // Only a rejection whose next step is "PROOF" is retried. Any other
                // ServerException, including the one thrown just above, goes straight to the
                // caller.
                if (e.next != "PROOF") throw e
                lastArmorRejection = e
            }
        }
        // Reached only after both attempts ended in a proof rejection.
        throw lastArmorRejection ?: ServerException("We could not check this sign-up. Please try again.", 0)
    }
}

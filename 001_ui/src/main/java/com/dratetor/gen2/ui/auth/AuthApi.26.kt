package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    /** POST to an auth endpoint; surfaces the server's own message/next on failure. */
    private suspend inline fun <reified T> post(path: String): T = call(path) { it.method = HttpMethod.Post }

    private suspend inline fun <reified B, reified T> post(path: String, body: B): T =
        call(path) { it.method = HttpMethod.Post; it.contentType(ContentType.Application.Json); it.setBody(body) }

    /**
     * Inline and reified so response.body() can resolve T's deserializer at each call site.
     */
    private suspend inline fun <reified T> call(path: String, configure: (io.ktor.client.request.HttpRequestBuilder) -> Unit): T {
        val response = http.request {
            url(serverUrl("api/auth/$path"))
            configure(this)
        }
        if (!response.status.isSuccess()) {
            // The error body is read as an OnboardingStatus; if it can't be parsed, defaults are used.
            val err = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // A blank or missing server message falls back to generic text, and a missing next
            // becomes "NONE", so ServerException always carries both.
            throw ServerException(err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.", response.status.value, err?.next ?: "NONE")
        }
        // Only 2xx responses reach here; a body that fails to parse as T propagates that error,
        // not ServerException.
        return response.body()
    }

    private companion object
}

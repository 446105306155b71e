package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.data.ServerException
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

/** The erasure endpoints under `/api/erasure`.
 *  Failures surface as [ServerException], carrying the server's message (or a
 *  generic one), the HTTP status and the server's `next` step. */
class ErasureApi(
    private val http: HttpClient,
) {

  /** Fetch the erasure status for the tenant. */
  suspend fun status(tenantPid: String): ErasureStatus = call("$tenantPid") { method = HttpMethod.Get }

  /** Ask the server to send the erasure code. */
  suspend fun sendCode(tenantPid: String): OnboardingStatus =
      call("$tenantPid/code") { method = HttpMethod.Post }

  /** Request erasure for the tenant.
   *
   *  @param code the proof sent along with the request.
   *  @param byApp true for the app route, false for the email code. */
  suspend fun erase(
      tenantPid: String,
      tenantCode: String,
      code: String,
      byApp: Boolean,
  ): OnboardingStatus = call("$tenantPid") {
    method = HttpMethod.Post
    contentType(ContentType.Application.Json)
    // byApp becomes the method field, either "app" or "email".
    setBody(EraseBody(tenantCode, code, if (byApp) "app" else "email"))
  }

  /**
   * Inline with a reified type so that body() can decode into the caller's result type.
   */
  private suspend inline fun <reified T> call(
      path: String,
      configure: HttpRequestBuilder.() -> Unit,
  ): T {
    val response = http.request {
      url(serverUrl("api/erasure/$path"))
      // Runs after the URL is set, so the caller's block supplies the method and body and could
      // still replace the URL.
      configure()
    }
    if (!response.status.isSuccess()) {
      // Error responses carry an OnboardingStatus; an unreadable body falls back to defaults.
      val status = runCatching { response.body<OnboardingStatus>() }.getOrNull()
      // A blank server message counts as missing.
      throw ServerException(
          status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
          response.status.value,
          status?.next ?: "NONE",
      )
    }
    // Only 2xx responses reach here, and their body is decoded as T without the ServerException
    // wrapping.
    return response.body()
  }
}

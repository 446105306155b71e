package com.dratetor.gen2.ui.session

import io.ktor.client.HttpClient
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentDisposition
import io.ktor.http.Url
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A small HTTP client that sends the [SessionJar] cookies with every request.
 */
object DeviceHttp {

    private val client by lazy {
        HttpClient {
            install(HttpCookies) { storage = SessionJar }
            // Non-success statuses return a response instead of throwing, so fetch can check the
            // status and answers can count any reply.
            expectSuccess = false
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Downloads [url] and returns its file name, type and bytes, or null when the request fails or the status is not a success. */
    suspend fun fetch(url: String): Fetched? = runCatching {
        val response = client.get(url)
        if (!response.status.isSuccess()) return@runCatching null
        // File name from Content-Disposition, else the last URL segment.
        val name = response.headers["Content-Disposition"]
            ?.let { runCatching { ContentDisposition.parse(it).parameter("filename") }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
            ?: Url(url).segments.lastOrNull()?.takeIf { it.isNotBlank() }
            ?: "download"
        // Drops parameters: "text/html; charset=utf-8" gives "text/html"; a missing header gives
        // "".
        val mime = response.headers["Content-Type"].orEmpty().substringBefore(';')
        Fetched(name, mime, response.bodyAsBytes())
    }.getOrNull()

    /** True when [url] answers at all; the status is not checked. */
    suspend fun answers(url: String): Boolean = runCatching { client.get(url); true }.getOrDefault(false)
}

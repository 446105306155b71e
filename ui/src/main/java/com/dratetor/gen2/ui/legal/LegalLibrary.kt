package com.dratetor.gen2.ui.legal

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Legal pages served at `legal/documents.json`. Loaded once and cached
 * afterwards.
 */
class LegalLibrary(private val http: HttpClient) {

    /**
     * Held across the request, so concurrent first callers wait and only one fetch is made.
     */
    private val lock = Mutex()
    private var loaded: LegalSet? = null

    /** The documents, loaded from the server on first use and cached. */
    suspend fun load(): LegalSet = lock.withLock {
        loaded?.let { return@withLock it }
        val response = http.get(serverUrl("legal/documents.json"))
        // A failed response caches nothing, so the next call fetches again.
        if (!response.status.isSuccess()) throw ServerException(UNAVAILABLE, response.status.value)
        val set = parseLegalSet(response.bodyAsText())
        // Set only after parsing succeeds.
        loaded = set
        set
    }

    companion object {
        const val UNAVAILABLE = "The Legal pages could not be loaded. Reload the page to try again."
    }
}

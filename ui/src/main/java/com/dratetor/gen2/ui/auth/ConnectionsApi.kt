package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/** HTTP client for the connected-app list. **/
class ConnectionsApi(private val http: HttpClient) {

    /** My live app sessions. **/
    suspend fun mine(): List<Connection> = call(HttpMethod.Get, "api/connections") ?: emptyList()

    /** Friendly app names for the given pids; any failure other than cancellation yields an empty map. **/
    suspend fun apps(pids: List<String>): Map<String, String> = try {
        // For example, ["a","b"] gives "?pids=a,b".
        call(HttpMethod.Get, "api/connections/apps?pids=" + pids.joinToString(",")) ?: emptyMap()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine still cancels it rather than turning into an
        // empty map.
        throw e
    } catch (t: Exception) { emptyMap() }

    /** Ends one of *my* sessions. **/
    suspend fun disconnect(pid: String) {
        call<Unit>(HttpMethod.Delete, "api/connections/$pid")
    }

    /**
     * Live sessions of company-mode apps under my company, or `null` when the server
     * answers 403.
     */
    suspend fun members(): List<Connection>? = try {
        call(HttpMethod.Get, "api/connections/members") ?: emptyList()
    } catch (e: ServerException) {
        // Only 403 becomes null; every other server error still propagates.
        if (e.status == 403) null else throw e
    }

    /** Ends a member's company session. */
    suspend fun disconnectCompany(pid: String) {
        call<Unit>(HttpMethod.Delete, "api/connections/$pid/company")
    }

    private suspend inline fun <reified T> call(method: HttpMethod, path: String): T? {
        val response = http.request { url(serverUrl(path)); this.method = method }
        if (!response.status.isSuccess()) {
            // Keeps the status so callers can branch on it.
            throw ServerException(
                if (response.status.value == 404) "That connection has already ended."
                else "Connected apps could not be read. Try again.",
                response.status.value,
            )
        }
        // A 204 has no body to decode and Unit callers expect none, so both return null; callers
        // turn that null into an empty list or map.
        return if (response.status.value == 204 || T::class == Unit::class) null else response.body<T?>()
    }
}

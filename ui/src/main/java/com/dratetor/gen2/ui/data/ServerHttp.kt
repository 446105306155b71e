package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.csrfToken
import com.dratetor.gen2.ui.lock.SessionClock
import com.dratetor.gen2.ui.platform.appVersion
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * Unknown keys from newer servers are skipped, and nullable fields missing from the JSON decode as
 * null. Nulls are left out when encoding.
 */
private val ServerJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

val serverJson: Json get() = ServerJson

/** Header carrying the app version of this client. */
const val CLIENT_VERSION_HEADER = "X-RPM-Client-Version"

/**
 * Builds the HTTP client with cookies, CSRF, the activity indicator and session signalling.
 */
fun createHttpClient(
    signals: SessionSignals,
    activity: RequestActivity,
): HttpClient = HttpClient {
    // We read statuses ourselves (locked / unauthorized / update-required).
    expectSuccess = false

    platformSession()
    install(requestActivityPlugin(activity))

    install(ContentNegotiation) { json(ServerJson) }

    // Network failures surface as a ServerException with a readable message.
    HttpResponseValidator {
        handleResponseExceptionWithRequest { cause, _ ->
            if (cause is IOException) {
                // Status 0 marks a failure where no HTTP response came back.
                throw ServerException("The server could not be reached. Check the connection and try again.", 0)
            }
        }
    }

    // Every request carries the CSRF token and the app version when known; every
    // response touches the session clock and is watched for the ended / locked /
    // update-required statuses.
    install(createClientPlugin("Session") {
        onRequest { request, _ ->
            csrfToken()?.let { request.headers.append("X-XSRF-TOKEN", it) }
            appVersion()?.let { request.headers.append(CLIENT_VERSION_HEADER, it) }
        }
        // Runs for every response, error statuses included, so any answer counts as activity.
        onResponse { response ->
            SessionClock.touched()
            // Other statuses, errors included, pass through untouched for the caller to read.
            when (response.status.value) {
                HttpStatusCode.Unauthorized.value -> signals.emit(SessionSignal.ENDED)
                HttpStatusCode.Locked.value -> signals.emit(SessionSignal.LOCKED)
                HttpStatusCode.UpgradeRequired.value -> signals.emit(SessionSignal.UPDATE_REQUIRED)
            }
        }
    })
}

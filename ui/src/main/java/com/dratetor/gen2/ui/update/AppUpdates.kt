package com.dratetor.gen2.ui.update

import com.dratetor.gen2.ui.data.SessionSignal
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.quietly
import com.dratetor.gen2.ui.platform.appVersion
import com.dratetor.gen2.ui.platform.installerName
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The live service that knows whether a newer build has been released. It polls the latest-version
 * feed, remembers the answer, and asks again at once when the server says an update is required.
 */
class AppUpdates(
    private val http: HttpClient,
    signals: SessionSignals,
    private val scope: CoroutineScope,
    private val current: String? = appVersion(),
    private val installer: String? = installerName(),
) {
    private val state = MutableStateFlow(UpdateState(current, installer))

    /** Whether a newer build has been released. */
    val updates: StateFlow<UpdateState> = state.asStateFlow()

    init {
        if (current != null) {
            // A feed check is only meaningful when this build knows what it is.
            scope.launch {
                signals.events.collect { signal ->
                    if (signal == SessionSignal.UPDATE_REQUIRED) {
                        // Set before the check, so the required flag shows even when the feed
                        // can't be reached; a failed check leaves the state untouched.
                        state.update { it.copy(required = true) }
                        check()
                    }
                }
            }
            scope.launch {
                while (true) {
                    // Checks once at start, then every six hours. The loop ends only when the
                    // scope is cancelled, which interrupts the delay.
                    check()
                    delay(CHECK_EVERY)
                }
            }
        }
    }

    /**
     * Reads the feed once and decides, failing quiet. A feed that is missing, malformed, or silent
     * leaves the last answer in place.
     */
    suspend fun check() {
        // An unknown build never reaches the feed, whether the check comes from the loop, a signal
        // or recheck.
        val current = this.current ?: return
        val response = runCatching {
            http.get(serverUrl("downloads/latest.json")) { quietly() }
        }.getOrNull() ?: return
        if (!response.status.isSuccess()) return

        val versions = runCatching { parseLatestVersions(response.bodyAsText()) }.getOrNull() ?: return
        // Only a feed that loaded and parsed replaces the whole state; every earlier return keeps
        // the last answer.
        state.value = judgeUpdate(current, installer, versions)
    }

    /** Runs one feed check in the background. */
    fun recheck() {
        scope.launch { check() }
    }

    companion object {
        val CHECK_EVERY = 6.toDuration(DurationUnit.HOURS)
    }
}

/**
 * Reads the server's version document: a "latest" object mapping installer names to versions,
 * and an optional "minimum" version. Non-primitive entries and a blank minimum are ignored.
 */
fun parseLatestVersions(json: String): LatestVersions {
    // Malformed JSON or a non-object root throws.
    val root = Json.parseToJsonElement(json).jsonObject
    val installers = (root["latest"] as? JsonObject)
        ?.mapNotNull { (name, version) ->
            (version as? JsonPrimitive)?.contentOrNull?.let { name to it }
        }
        ?.toMap()
        ?: emptyMap()
    val minimum = (root["minimum"] as? JsonPrimitive)?.contentOrNull?.takeUnless { it.isBlank() }
    return LatestVersions(minimum, installers)
}

/**
 * Compares dotted version strings part by part; missing or non-numeric parts count as 0.
 * Returns a negative number, zero or a positive number.
 */
fun compareVersions(a: String, b: String): Int {
    // A part like "2-beta" counts as 0.
    val left = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
    val right = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(left.size, right.size)) {
        // Numeric comparison makes "1.10" newer than "1.9"; padding with 0 makes "1.0" equal "1".
        val difference = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
        if (difference != 0) return difference
    }
    return 0
}

/**
 * Decides what, if anything, is worth telling the user.
 */
fun judgeUpdate(current: String, installer: String?, latest: LatestVersions): UpdateState {
    // Only a strictly newer entry for this installer is offered; a null or unlisted installer
    // offers nothing.
    val newer = installer
        ?.let { latest.installers[it] }
        ?.takeIf { compareVersions(it, current) > 0 }
    // This does not depend on the installer: a version below the floor is required even when
    // nothing is offered.
    val mandatory = latest.minimum != null && compareVersions(current, latest.minimum) < 0
    return UpdateState(
        current = current,
        installer = installer,
        available = newer,
        required = mandatory,
        minimum = latest.minimum,
    )
}

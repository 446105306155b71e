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

package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.SessionSignal
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.platform.LockChannel
import com.dratetor.gen2.ui.platform.lockChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the current [Session] and reacts to backend signals.
 */
class SessionStore(
    private val auth: AuthApi,
    signals: SessionSignals,
    private val scope: CoroutineScope,
    /**
     * Lock broadcaster shared with other holders of the session; a lock or unlock
     * announced elsewhere is mirrored here. May be null to run without one.
     */
    private val channel: LockChannel? = lockChannel(),
) {
    /**
     * Null until signedIn() or refresh(); Session() means signed out.
     */
    private val current = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = current.asStateFlow()

    init {
        scope.launch {
            signals.events.collect { sig ->
                when (sig) {
                    // Session ended: reset an authenticated session to the signed-out state.
                    SessionSignal.ENDED -> current.update { if (it?.authenticated == true) Session() else it }
                    // Server-side lock: keep the session and flag it locked.
                    SessionSignal.LOCKED -> current.update { it?.copy(locked = true) }
                    SessionSignal.UPDATE_REQUIRED -> Unit
                }
            }
        }
        // Lock state changed elsewhere: mirror it here. Our own broadcasts arrive as
        // no-ops (already locked, or already unlocked and not locally locked).
        channel?.onChange { lockedElsewhere ->
            if (lockedElsewhere) {
                current.update { if (it?.authenticated == true) it.copy(locked = true) else it }
            } else if (current.value?.locked == true) {
                scope.launch { refresh() } // unlocked elsewhere: re-fetch this one
            }
        }
    }

    suspend fun refresh() {
        // Any failure to fetch, including cancellation, leaves a signed-out Session() rather than
        // keeping the previous session.
        current.value = runCatching { auth.session() }.getOrElse { Session() }
    }

    fun signedIn(session: Session) {
        current.value = session
    }

    suspend fun signOut() {
        // A failed backend sign-out is ignored, so the local session is always cleared.
        runCatching { auth.signOut() }
        current.value = Session()
    }

    /**
     * Mark an authenticated session locked while keeping its cached data, announce the
     * lock, and lock the session server-side.
     */
    fun lock() {
        // A null or unauthenticated session stays as is, but the lock is still announced and sent
        // to the server.
        current.update { if (it?.authenticated == true) it.copy(locked = true) else it }
        channel?.announce(true)
        // Runs in the background; a failed server lock leaves the local lock in place.
        scope.launch { runCatching { auth.lock() } }
    }

    /** Unlock with the password, announce it, then re-fetch the session. */
    suspend fun unlock(password: String) {
        // If this throws, nothing is announced and the session stays locked.
        auth.unlock(password)
        channel?.announce(false)
        refresh()
    }
}

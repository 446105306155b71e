package com.dratetor.gen2.ui.lock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.auth.BiometricOutcome
import com.dratetor.gen2.ui.auth.BiometricWords
import com.dratetor.gen2.ui.auth.DeviceBiometrics
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.auth.deviceBiometrics
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Everything the lock page shows. */
data class LockUiState(
    /** The typed password. */
    val password: String = "",
    val busy: Boolean = false,
    /** Why the last unlock failed. */
    val error: String? = null,
    /** Set when the account has to sign in again instead of unlocking. */
    val signInError: String? = null,
    val leaving: Boolean = false,
)

/** Unlocking. A biometric unlock only opens the kept password, which then
 *  goes through the same check as a typed one. */
class LockViewModel(
    private val sessions: SessionStore,
    /** What this device can do with biometrics; may be null. */
    private val biometrics: DeviceBiometrics? = deviceBiometrics(),
) : ViewModel() {
    private val _uiState = MutableStateFlow(LockUiState())
    val uiState: StateFlow<LockUiState> = _uiState.asStateFlow()

    /** How the biometric prompts read on this device, or the defaults when
     *  there are no biometrics. */
    val biometricWords: BiometricWords = biometrics?.words ?: BiometricWords()

    /** A new password being typed. */
    fun onPassword(password: String) = _uiState.update { it.copy(password = password, error = null) }

    /** Whether biometrics may unlock *this* account: only when they are
     *  available and the kept email matches. */
    fun biometricFor(email: String?): Boolean =
        email != null &&
            biometrics?.available() == true &&
            biometrics.keptEmail().equals(email, ignoreCase = true)

    /** Unlock with the kept password. An accepted biometric walks the same
     *  path a typed password does; any other outcome does nothing. */
    fun unlockWithBiometric() {
        val biometrics = biometrics ?: return
        // Only this synchronous check guards the prompt; busy is set later, once the biometric
        // comes back accepted.
        if (_uiState.value.busy) return
        viewModelScope.launch {
            val outcome = biometrics.open("Unlock")
            // Any outcome other than Opened leaves the state as it was: no busy flag, no error.
            if (outcome is BiometricOutcome.Opened) unlockWith(outcome.kept.password)
        }
    }

    /** Unlock with what was typed. Empty does nothing. */
    fun unlock() {
        val current = _uiState.value
        // The busy check stops a second unlock from starting while one is still running.
        if (current.busy || current.password.isEmpty()) return
        unlockWith(current.password)
    }

    /** Open the lock with a password, typed or kept. Success resets the state;
     *  a server error says why it failed. */
    private fun unlockWith(password: String) {
        // Busy is set before the coroutine starts, so a quick second tap already sees it.
        _uiState.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                // An unlock that returns without throwing means the password was right.
                sessions.unlock(password)
                // A fresh state also clears the typed password, both errors and leaving.
                _uiState.value = LockUiState()
            } catch (e: ServerException) {
                // Only "SIGN_IN" routes to signInError; any other next value, null included, shows
                // on the prompt. Both paths clear the password.
                when (e.next) {
                    // The account needs a sign-in, not a password.
                    "SIGN_IN" -> _uiState.update { it.copy(busy = false, password = "", signInError = e.message) }
                    // Otherwise the message goes to the prompt.
                    else -> _uiState.update { it.copy(busy = false, password = "", error = e.message) }
                }
            }
        }
    }

    /** Mark the page as leaving. */
    fun leave() = _uiState.update { it.copy(leaving = true) }

    /** Cancel leaving. */
    fun stay() = _uiState.update { it.copy(leaving = false) }

    /** The idle time ran out while locked: the session has ended, and only a fresh start is left. */
    fun expireNow() = _uiState.update {
        it.copy(busy = false, password = "", signInError = "Your session has ended. Sign in again to carry on.")
    }

    /** Start again from sign-in once the session has ended. */
    fun restart() = signOut()

    /** Sign out and reset the lock state. */
    fun signOut() {
        // The state resets only after signOut returns.
        viewModelScope.launch {
            sessions.signOut()
            _uiState.value = LockUiState()
        }
    }
}

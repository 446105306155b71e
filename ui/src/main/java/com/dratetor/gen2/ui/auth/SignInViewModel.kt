package com.dratetor.gen2.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.menu.MenuPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the sign-in screen's state: the credentials, the second-step code, the
 * tenant choice and the biometric unlock. The screen only draws what this holds.
 */
class SignInViewModel(
    private val auth: AuthApi,
    private val sessions: SessionStore,
    private val biometrics: DeviceBiometrics? = deviceBiometrics(),
) : ViewModel() {

    private val state = MutableStateFlow(SignInUiState())
    val uiState: StateFlow<SignInUiState> = state.asStateFlow()

    /** The words said about biometric unlock on this device. */
    val biometricWords: BiometricWords = biometrics?.words ?: BiometricWords()

    // The credentials being used by the sign-in in progress. A code step or a
    // tenant choice completes the same sign-in with them.
    private var pending: KeptSignIn? = null

    // Whether the credentials just entered may be kept on the device. Only for
    // a sign-in typed here — not one unlocked by biometric.
    private var keepPending = false

    /**
     * Called with the email and password typed here once the server accepts
     * them. A biometric sign-in does not call it.
     */
    var onPasswordAccepted: ((email: String, password: String) -> Unit)? = null

    // The email and password typed here, held until the server accepts them.
    private var typed: KeptSignIn? = null

    private var prefilled: Pair<String, String>? = null

    init {
        // The first state already shows whether biometric unlock is offered.
        readBiometrics()
    }

    // Fills the email and tenant a sign-in link named. Keyed on the pair, so
    // the same link applied again does not wipe a sign-in in progress.
    fun prefill(email: String, tenant: String) {
        // The same pair again returns here, so a screen that reapplies the link keeps what is
        // typed.
        if (prefilled == (email to tenant)) return
        prefilled = email to tenant
        state.update {
            // An empty email in the link keeps whatever email is already there.
            val prefilledEmail = if (email.isEmpty()) it.email else email
            it.copy(email = prefilledEmail, tenant = tenant, tenantFromLink = tenant.isNotEmpty())
        }
    }

    fun onEmail(email: String) = state.update { it.copy(email = email) }

    /**
     * Offers a remembered password to the empty login fields. It only ever
     * fills them — while anything is typed, the state is left as it is.
     */
    fun fillSaved(saved: SavedPassword) = state.update {
        // Only on the password step with both fields empty; a code or tenant step is never
        // overwritten.
        if (it.step != SignInStep.PASSWORD || it.email.isNotEmpty() || it.password.isNotEmpty()) {
            it
        } else {
            it.copy(email = saved.email, password = saved.password, remember = true)
        }
    }

    fun onRemember(remember: Boolean) = state.update { it.copy(remember = remember) }

    fun onPassword(password: String) = state.update { it.copy(password = password) }

    fun onTenant(tenant: String) = state.update { it.copy(tenant = tenant) }

    fun onCode(code: String) = state.update { it.copy(code = AccountChecks.codeInput(code)) }

    fun onUseBiometric(use: Boolean) = state.update { it.copy(useBiometric = use) }

    /**
     * Reads whether biometrics are available and whose sign-in is kept on the
     * device.
     */
    fun readBiometrics(error: String? = null) {
        val bio = biometrics
        val available = bio?.available() ?: false
        // The kept email is only offered when biometrics can open it.
        val email = bio?.keptEmail()?.takeIf { available }
        state.update { current ->
            current.copy(
                error = error ?: current.error,
                offerBiometric = available && email == null,
                biometricEmail = email,
                useBiometric = current.useBiometric && available && email == null,
            )
        }
    }

    /**
     * Signs in with the biometric-sealed credentials. The prompt is shown when
     * this is called.
     */
    fun signInWithBiometric(onVerify: (String) -> Unit = {}) {
        val bio = biometrics ?: return
        // A second tap while a sign-in runs would open another prompt.
        if (state.value.busy) return
        viewModelScope.launch {
            // With no kept email, an empty string is passed.
            when (val outcome = bio.open(state.value.biometricEmail ?: "")) {
                is BiometricOutcome.Opened -> {
                    val kept = outcome.kept
                    // Kept as pending, so a code step or a tenant choice
                    // completes this same sign-in.
                    pending = kept
                    keepPending = false
                    typed = null
                    state.update { it.copy(email = kept.email) }
                    run(onRefused = { error ->
                        val message = error.message ?: ""
                        // The kept password no longer matches: forget it.
                        if (error.status == 401 && message.contains("do not match")) {
                            bio.forget()
                            readBiometrics()
                            // busy is cleared here because returning true keeps run from doing it.
                            state.update { it.copy(busy = false, error = biometricWords.passwordChanged) }
                            true
                        } else {
                            refusedSignIn(error, kept.email, onVerify)
                        }
                    }) { auth.signIn(kept.email, kept.password, kept.tenant) }
                }
                // The save is gone. Make the screen say so.
                BiometricOutcome.Gone -> readBiometrics(biometricWords.changed)
                // Declined is a choice, not a fault.
                BiometricOutcome.Declined -> Unit
            }
        }
    }

    fun forgetBiometric() {
        biometrics?.forget()
        readBiometrics()
    }

    fun signIn(tenantCode: String? = null, onVerify: (String) -> Unit = {}) {
        val s = state.value
        // Once past the credentials, the email and password the person
        // already gave are the ones used, not whatever the fields now read.
        val keptPending = if (tenantCode != null) pending else null
        // On the tenant step, with pending kept, the fields are not checked. A tenant code with
        // nothing pending falls back to the fields.
        if (keptPending == null && (s.email.isBlank() || s.password.isEmpty())) {
            state.update { it.copy(error = "Enter your email and password.", notice = null) }
            return
        }
        val email = keptPending?.email ?: s.email.trim()
        val password = keptPending?.password ?: s.password
        val tenant = tenantCode ?: s.tenant.trim().takeIf { it.isNotEmpty() }
        pending = KeptSignIn(email, password, tenant)

        // Only the first step sets these. A tenant choice keeps the earlier choice, so a biometric
        // sign-in (keepPending false, typed null) is never kept or handed on.
        if (keptPending == null) {
            // The checkbox is read now, once.
            keepPending = s.useBiometric
            typed = pending
        }
        run(onRefused = { refusedSignIn(it, email, onVerify) }) { auth.signIn(email, password, tenant) }
    }

    /**
     * Handles the refusals that need more than an error: a waiting period, or
     * an email that has to be verified. True when handled, so [run] shows
     * nothing more.
     */
    private fun refusedSignIn(error: ServerException, email: String, onVerify: (String) -> Unit): Boolean =
        when (error.next) {
            // Shown as a notice, not an error.
            "WAIT" -> {
                // Returning true means run will not reset busy, so each handled branch clears it.
                state.update { it.copy(busy = false, error = null, notice = error.message) }
                true
            }
            // The email is handed on to the verify step.
            "VERIFY_EMAIL" -> {
                state.update { it.copy(busy = false, error = error.message) }
                onVerify(email)
                true
            }
            else -> false
        }

    fun submitCode() {
        if (state.value.code.isBlank()) {
            state.update { it.copy(error = "Enter the code") }
            return
        }
        val code = state.value.code
        // The field is emptied before the call, and the local copy is what gets sent. A refused
        // code is therefore never sent again as it stands.
        state.update { it.copy(code = "") }
        run({ startAgainWhenOver(it) }) { auth.signInCode(code) }
    }

    fun emailCode() {
        run({ startAgainWhenOver(it) }) { auth.signInEmailCode() }
    }

    /** Starts the sign-in again from the beginning, keeping the email and tenant. */
    fun startOver(error: String? = null) = state.update {
        SignInUiState(
            email = it.email, tenant = it.tenant,
            tenantFromLink = it.tenantFromLink, error = error,
        )
    }

    /**
     * Starts over from the sign-in step when the server answers that the
     * sign-in has to begin again, or with 401.
     */
    private fun startAgainWhenOver(error: ServerException): Boolean {
        // Either signal sends the person back to the credentials step with the server's message.
        if (error.next != "SIGN_IN" && error.status != 401) return false
        startOver(error.message)
        return true
    }

    private fun run(onRefused: (ServerException) -> Boolean = { false }, call: suspend () -> SignInResult) {
        // Busy is set before the launch, so the screen locks at once. Every path below has to
        // clear it, and an onRefused that returns true must clear it itself.
        state.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                accept(call())
            } catch (e: ServerException) {
                // A server refusal is shown directly, unless onRefused handled it.
                if (!onRefused(e)) {
                    state.update { it.copy(busy = false, error = e.message) }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine and is not shown
                // as "Something went wrong". It has to come before the catch of Exception, which
                // would otherwise catch it.
                throw e
            } catch (e: Exception) {
                state.update { it.copy(busy = false, error = "Something went wrong. Try again.") }
            }
        }
    }

    private suspend fun accept(result: SignInResult) {
        // The typed credentials are handed on once the server has accepted
        // them: signed in now, a second step next, or a tenant to choose.
        if (result.authenticated || result.next == "SECOND_FACTOR" || result.tenantCodes.isNotEmpty()) {
            // Typed is cleared right after, so onPasswordAccepted fires at most once per typed
            // sign-in, even across a code step that follows.
            typed?.let { onPasswordAccepted?.invoke(it.email, it.password) }
            typed = null
        }

        if (result.authenticated) {
            // Kept only when the sign-in was typed here and keeping was asked for.
            val keep = pending.takeIf { keepPending }
            pending = null
            keepPending = false
            keep?.let { biometrics?.keep(it) }
            MenuPreferences.resetForSignIn()
            // The session that came with the sign-in is applied directly;
            // otherwise it is fetched again.
            val session = result.session
            // A missing session, or one not marked signed in, is fetched again rather than
            // trusted.
            if (session != null && session.authenticated) sessions.signedIn(session) else sessions.refresh()
            // A fresh state, so the password and code do not stay in memory after sign-in.
            state.update { SignInUiState() }
        } else if (result.next == "SECOND_FACTOR") {
            state.update {
                it.copy(
                    step = SignInStep.CODE,
                    code = "",
                    methods = result.methods.ifEmpty { listOf("EMAIL") },
                    sentTo = result.sentTo,
                    busy = false,
                    notice = result.message,
                )
            }
        } else if (result.tenantCodes.isNotEmpty()) {
            state.update {
                it.copy(
                    step = SignInStep.TENANT,
                    tenantCodes = result.tenantCodes,
                    tenantNames = result.tenantNames,
                    busy = false,
                    notice = result.message ?: "Choose which tenant to sign in to.",
                )
            }
        } else {
            state.update { it.copy(busy = false, error = result.message ?: "That did not sign you in.") }
        }
    }
}

/*
 * Loads the legal documents, builds a sign-up request from the form states and registers the
 * account, then opens email verification. A legal-load failure becomes a ServerException and stops
 * sign-up; errors from the sign-up call reach the caller unchanged.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.legal.LegalLibrary

import java.util.concurrent.CancellationException

/** Loads the legal documents, registers the account and moves on to email verification. */
suspend fun signUpSubmit(
    legal: LegalLibrary,
    auth: AuthApi,
    navigator: AccountNavigator,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    firstNameState: MutableState<String>,
    lastNameState: MutableState<String>,
    tenantNameState: MutableState<String>,
    tenantCodeState: MutableState<String>,
    chosenState: MutableState<List<SignUpCountry>>,
    timeZoneState: MutableState<String>,
) {
    // Preload the legal documents; if they cannot be loaded then sign-up is blocked.
    val documents =
        try {
            legal.load()
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as a legal-page
            // failure.
            throw failure
        } catch (@Suppress("TooGenericExceptionCaught") failure: Exception) {
            // Status 0 means no HTTP answer, as AuthApi uses for local failures.
            throw ServerException(
                "The Legal pages could not be loaded. Reload the page to try again.",
                0,
            )
        }
    // Blank names become null, but a blank tenant name or code is sent as an empty string.
    // termsVersion records which legal version the user accepted.
    val body =
        SignUpBody(
            email = emailState.value.trim(),
            password = passwordState.value,
            firstName = firstNameState.value.trim().ifEmpty { null },
            lastName = lastNameState.value.trim().ifEmpty { null },
            tenantName = tenantNameState.value.trim(),
            tenantCode = tenantCodeState.value.trim(),
            countryCodes = chosenState.value.map { it.code },
            termsVersion = documents.version,
            timeZone = timeZoneState.value.ifEmpty { null },
        )
    auth.signUp(body)
    // Runs only if signUp returned.
    navigator.go(emailRoute("verify", emailState.value.trim()))
}

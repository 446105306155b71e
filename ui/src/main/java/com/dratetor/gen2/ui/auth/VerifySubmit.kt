package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

/** Confirms the emailed code. When the server answers `WAIT` the screen stays and shows
 * its message; otherwise it moves on to Sign In. */
suspend fun verifySubmit(
    auth: AuthApi,
    navigator: AccountNavigator,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    settingUpState: MutableState<String?>,
) {
    val result = auth.verifyEmail(
        emailState.value.trim(),
        codeState.value.trim(),
    )
    // On `WAIT` the user stays here and the server's message is shown. Any other answer goes to
    // Sign In.
    if (result.next == "WAIT") {
        settingUpState.value = result.message
    } else {
        navigator.go(signInRoute(emailState.value.trim()))
    }
}

/*
 * Confirms a pending email change with the entered code, then closes the task, shows the returned
 * message and reloads sign-in security.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

suspend fun finishEmail(
    auth: AuthApi,
    onEmailChanged: suspend () -> Unit,
    codeState: MutableState<String>,
    taskState: MutableState<SecurityTask>,
    doneState: MutableState<String>,
    signInState: MutableState<SignInSecurity>,
    errorState: MutableState<String>,
) {
    // The code is trimmed before it is sent.
    val result = auth.finishEmailChange(codeState.value.trim())
    taskState.value = SecurityTask.None
    doneState.value = result.message
    load(auth, signInState, errorState)
    // The callback runs only after the reload has finished.
    onEmailChanged()
}

/*
 * Confirms authenticator setup with the entered code, then closes the task, shows the returned
 * message and reloads sign-in security.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

suspend fun finishScan(
    auth: AuthApi,
    codeState: MutableState<String>,
    taskState: MutableState<SecurityTask>,
    doneState: MutableState<String>,
    signInState: MutableState<SignInSecurity>,
    errorState: MutableState<String>,
) {
    // If confirmation throws, the task stays open and nothing is reloaded.
    val result = auth.confirmAuthenticator(codeState.value.trim())
    taskState.value = SecurityTask.None
    doneState.value = result.message
    load(auth, signInState, errorState)
}

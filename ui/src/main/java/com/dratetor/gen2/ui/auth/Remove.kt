/*
 * Removes the authenticator without any code, then closes the task, shows the returned message and
 * reloads sign-in security.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

suspend fun remove(
    auth: AuthApi,
    taskState: MutableState<SecurityTask>,
    doneState: MutableState<String>,
    signInState: MutableState<SignInSecurity>,
    errorState: MutableState<String>,
) {
    // If removal throws, no state changes.
    val result = auth.removeAuthenticator()
    taskState.value = SecurityTask.None
    doneState.value = result.message
    load(auth, signInState, errorState)
}

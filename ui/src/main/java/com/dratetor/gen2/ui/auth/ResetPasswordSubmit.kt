/*
 * Resets the password using the trimmed email and code, keeping the password untrimmed; navigation
 * to sign-in happens only on success.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

internal suspend fun resetPasswordSubmit(
    auth: AuthApi,
    navigator: AccountNavigator,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
) {
    auth.resetPassword(email.value.trim(), code.value.trim(), password.value)
    navigator.go(signInRoute())
}

/*
 * Requests a reset for the trimmed email, then opens the reset email route only if that call
 * returns.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

internal suspend fun forgotPasswordSubmit(
    auth: AuthApi,
    navigator: AccountNavigator,
    email: MutableState<String>,
) {
    auth.forgotPassword(email.value.trim())
    navigator.go(emailRoute("reset", email.value.trim()))
}

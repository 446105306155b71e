/*
 * Confirms the account's email with the trimmed code and stores the server's reply message in
 * done.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

internal suspend fun confirmEmailSubmit(
    auth: AuthApi,
    account: String,
    code: MutableState<String>,
    done: MutableState<String>,
) {
    val result = auth.confirmEmail(account, code.value.trim())
    done.value = result.message
}

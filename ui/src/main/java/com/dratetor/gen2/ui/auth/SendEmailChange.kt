/*
 * Requests an email change and opens the Email task, which holds the inputs and the returned
 * message.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

suspend fun sendEmailChange(
    auth: AuthApi,
    address: String,
    password: String,
    codeState: MutableState<String>,
    taskState: MutableState<SecurityTask>,
) {
    val result = auth.startEmailChange(address.trim(), password)
    codeState.value = ""
    // The task keeps the address as typed, while the request sent the trimmed form.
    taskState.value = SecurityTask.Email(address, password, result.message)
}

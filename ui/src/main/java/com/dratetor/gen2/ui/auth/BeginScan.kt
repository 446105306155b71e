/*
 * Starts authenticator setup, then clears any typed code and opens the scan task with the start
 * result.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

suspend fun beginScan(
    auth: AuthApi,
    codeState: MutableState<String>,
    taskState: MutableState<SecurityTask>,
) {
    // If this call throws, neither state changes.
    val start = auth.startAuthenticator()
    codeState.value = ""
    taskState.value = SecurityTask.Scan(start)
}

/*
 * Submits a tenant erasure request built from the dialog's current state, then reports the
 * returned status message through onDone.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.auth.ErasureApi

private suspend fun eraseTenant(onDone: (String) -> Unit, api: ErasureApi, tenantPid: String, typed: MutableState<String>, code: MutableState<String>, byApp: MutableState<Boolean>) {
    // Typed confirmation and code are trimmed first, so stray surrounding whitespace is not sent.
    val status = api.erase(
        tenantPid,
        (typed.value).trim(),
        (code.value).trim(),
        byApp.value,
    )
    onDone(status.message)
}

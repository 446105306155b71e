package com.dratetor.gen2.ui.components

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.auth.ErasureApi

/** Requests the step-up code and stores the returned message for the dialog. */
private suspend fun sendErasureCode(api: ErasureApi, tenantPid: String, sent: MutableState<String>) {
    val status = api.sendCode(tenantPid)
    // Overwrites any earlier message, so the dialog shows only the latest request's result.
    sent.value = (status.message)
}

package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

/** Asks the server to email a fresh verification code. */
suspend fun verifyResend(
    submission: Submission,
    auth: AuthApi,
    emailState: MutableState<String>,
) {
    val result = auth.resendCode(emailState.value.trim())
    // Shows the server's own wording rather than local text.
    submission.notice = result.message
}

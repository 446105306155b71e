/*
 * Calls forgotPassword for the trimmed email and shows its reply message as the submission's
 * notice.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

internal suspend fun resetPasswordNotice(
    submission: Submission,
    auth: AuthApi,
    email: MutableState<String>,
) {
    submission.notice = auth.forgotPassword(email.value.trim()).message
}

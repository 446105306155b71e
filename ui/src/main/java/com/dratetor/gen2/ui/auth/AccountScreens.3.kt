/*
 * Two Compose screens drive the password reset flow: one takes an email and calls
 * submitForgotPassword, the other takes the email, a code and a new password and calls
 * submitPasswordReset. Each injects AuthApi through Koin and keeps its field values and a tried
 * flag in remembered state. The submit helper is wrapped in a remembered lambda that the form uses
 * as its submit action. AutoFocus runs before AuthLayout, which shows the submission's error (and,
 * on the reset screen, its notice) with the form and footer.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import org.koin.compose.koinInject

@Composable
fun ForgotPasswordScreen(navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    val email = remember { mutableStateOf("") }
    val tried = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Rebuilt only when the submission, API or navigator changes; email and tried are stable state
    // holders, so the same lambda reads their current values when called.
    val send = remember(submission, auth, navigator) {
        {
            submitForgotPassword(
                submission = submission,
                tried = tried,
                email = email,
                auth = auth,
                navigator = navigator
            )
        }
    }
    AutoFocus(focus)
    AuthLayout(
        title = "Forgotten your password?",
        subtitle = "Tell us the address on the account and we will send a code to reset it.",
        error = submission.error,
        content = { ForgotPasswordFooter(navigator = navigator) },
        actions = {
            ForgotPasswordForm(
                focus = focus,
                submit = send,
                submission = submission,
                email = email,
                tried = tried
            )
        }
    )
}

/**
 * Completes a password reset with the code sent by email, showing the submission's error or notice.
 */
@Composable
fun ResetPasswordScreen(initialEmail: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    // Keyed on initialEmail, so arriving with a different address swaps in a fresh state seeded
    // from it, discarding any edits.
    val email = remember(initialEmail) { mutableStateOf(initialEmail) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val tried = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // email is a key because its state holder is replaced when initialEmail changes; without it
    // the lambda would keep reading the discarded holder.
    val reset = remember(email, submission, auth, navigator) {
        {
            submitPasswordReset(
                submission = submission,
                tried = tried,
                email = email,
                code = code,
                password = password,
                auth = auth,
                navigator = navigator
            )
        }
    }
    AutoFocus(focus)
    AuthLayout(
        title = "Choose a new password",
        subtitle = "Enter the code we emailed you along with the password you want to use.",
        error = submission.error,
        notice = submission.notice,
        content = { ResetPasswordFooter(navigator = navigator) },
        actions = {
            ResetPasswordForm(
                email = email,
                focus = focus,
                submit = reset,
                submission = submission,
                auth = auth,
                code = code,
                tried = tried,
                password = password
            )
        }
    )
}

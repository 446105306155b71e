/*
 * Shows the verification-code form and sends the trimmed email and code through the injected
 * AuthApi when the user submits. A successful result is handed to the navigator as a session.
 * Other outcomes are stored in local state, and that state decides what is shown next. A NotBooted
 * error puts its message in settingUp, so every later composition draws only the setup notice and
 * skips the form.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import org.koin.compose.koinInject

// Asks for the emailed verification code. While the account is still being set up, a notice
// is shown in place of the form.
@Composable
internal fun VerifyScreen(
    initialEmail: String,
    navigator: AccountNavigator,
) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()

    // Keyed on initialEmail, so a new initial address replaces the field's text, while the user's
    // own edits survive recomposition.
    val email = remember(initialEmail) { mutableStateOf(initialEmail) }
    val code = remember { mutableStateOf("") }
    // Becomes true on the first submit and stays true; it feeds triedOnce so the code hint can
    // change after one attempt.
    val tried = remember { mutableStateOf(false) }
    val settingUp = remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }

    val setupMessage = settingUp.value
    // The early return skips the submit lambda and the form entirely, and the back action reopens
    // the send-code step with the email still typed.
    if (setupMessage != null) {
        AuthLayout(
            title = "We are setting things up",
            description = "There is nothing more for you to do for now.",
            notice = setupMessage,
            onBack = { navigator.verifySendCode(email.value) },
            content = {},
        )
        return
    }

    // The lambda reads email.value and code.value when it runs, so it sends current input without
    // being rebuilt on each keystroke.
    val submit = remember(email, submission, auth, navigator) {
        {
            submission.submit {
                tried.value = true
                // Trimming sends " 123456 " as "123456".
                when (val r = auth.verifyEmail(email.value.trim(), code.value.trim())) {
                    is ApiResult.Success -> navigator.session(r.value)
                    is ApiResult.Failure -> when (r.error) {
                        is ApiError.NotBooted -> settingUp.value = r.error.message
                        // A wrong, spent or mistyped code all end the same way for the user.
                        is ApiError.NotFound, is ApiError.Validation, is ApiError.Conflict ->
                            submission.notice =
                                "That code is incorrect, expired, or already used. " +
                                    "Request a new one and try again."
                        else -> submission.error = submissionErrorMessage(r.error)
                    }
                }
            }
        }
    }

    // This FocusRequester is the one passed to the Email field below.
    AutoFocus(focus)

    // The Code field's transform drops non-digits, so typing "12a3" leaves "123", and "Use another
    // email" opens the send-code step with an empty email.
    AuthLayout(
        title = "Check your email",
        description =
            "Enter the code we sent you. It expires in a few minutes and can be used once.",
        error = submission.error,
        notice = submission.notice,
        onBack = { TextLink("Use another email") { navigator.verifySendCode("") } },
        content = {
            AuthField(
                label = "Email",
                value = email,
                focus = focus,
                autofillTypes = listOf(AutofillType.EmailAddress, AutofillType.Username),
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            )

            // The filter keeps only digits.
            AuthField(
                label = "Code",
                value = code,
                // Off when empty.
                onClear = { code.value = "" }.takeIf { code.value.isNotEmpty() },
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
                onImeAction = submit,
                transform = { new -> new.filter { it.isDigit() } },
                hint = AuthErrors.verificationCodeHint(entered = code.value, triedOnce = tried.value),
            )

            AuthButton("Verify", submit, enabled = submission.canSubmit)
        },
    )
}

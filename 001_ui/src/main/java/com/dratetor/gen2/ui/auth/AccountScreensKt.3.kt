package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.dratetor.gen2.ui.nav.Route

@Composable
fun VerifyScreen(
    initialEmail: String,
    navigator: AccountNavigator,
) {
    val auth = LocalAuthApi.current
    // Keyed on initialEmail, so a different incoming address replaces whatever was typed.
    var email by rememberSaveable(initialEmail) { mutableStateOf(initialEmail) }
    var code by rememberSaveable { mutableStateOf("") }
    // Set by the first submit attempt; required-field errors appear only after that.
    var tried by rememberSaveable { mutableStateOf(false) }
    var settingUp by remember { mutableStateOf(false) }
    val submission = remember { Submission() }
    val focus = remember { FocusRequester() }

    // Once the code has been accepted, only the way on to sign-in is offered.
    if (settingUp) {
        AccountPage(
            headline = "Email confirmed",
            lead = "Your account is being set up.",
            footer = {
                FooterText("Already have the email?")
                RouteLink("Sign in") { navigator.go(signInRoute(email.trim())) }
            },
        ) {}
        // Returning here keeps the form and its submit handler out of composition while the
        // account is set up.
        return
    }

    // Keyed only on these objects, yet the lambda reads email and code through their state holders
    // when it is invoked, so it sees the current input without being recreated on each keystroke.
    val submit: () -> Unit = remember(submission, auth, navigator) {
        {
            tried = true
            if (email.isNotEmpty() && code.isNotEmpty()) {
                submission.run {
                    // If this call throws, the lines below in the block do not run, so settingUp
                    // stays false and the form remains.
                    auth.verifyEmail(email.trim(), code.trim())
                    // settingUp is held with remember, not rememberSaveable, so recreating the
                    // screen shows the form again.
                    settingUp = true
                    navigator.go(signInRoute(email.trim()))
                }
            }
        }
    }

    AccountPage(
        headline = "Confirm your email",
        lead = "Enter the code we sent you to finish setting up your account.",
        footer = {
            FooterText("Wrong address?")
            RouteLink("Start again") { navigator.go(Route.Account("signup")) }
        },
    ) {
        AccountField(
            "Email address",
            email,
            { email = it },
            FieldKind.EMAIL,
            true,
        )

        AccountField(
            "Verification code",
            code,
            { code = it },
            FieldKind.CODE,
            true,
            error = AccountChecks.required(code, "Enter the code from your email").takeIf { tried },
            focusRequester = focus,
            onImeAction = submit,
        )

        SubmitButton(
            idle = "Confirm email",
            working = "Checking…",
            busy = submission.busy,
            onClick = submit,
        )

        // Disabled while a submission runs, so a resend never overlaps a verify on the shared
        // Submission.
        SecondaryButton(
            text = "Send me another code",
            enabled = !submission.busy,
            onClick = {
                submission.run {
                    auth.resendVerification(email.trim())
                    submission.notice("A new code is on its way.")
                }
            },
        )
    }
}

@Composable
fun ForgotPasswordScreen(
    navigator: AccountNavigator,
) {
    val auth = LocalAuthApi.current
    var email by rememberSaveable { mutableStateOf("") }
    var tried by rememberSaveable { mutableStateOf(false) }
    val submission = remember { Submission() }
    val focus = remember { FocusRequester() }

    val submit: () -> Unit = remember(submission, auth, navigator) {
        {
            tried = true
            if (email.isNotEmpty()) {
                submission.run {
                    auth.requestPasswordReset(email.trim())
                    // The trimmed address goes into the reset route so the next screen receives
                    // it.
                    navigator.go(Route.Account("reset", email.trim()))
                }
            }
        }
    }

    AccountPage(
        headline = "Reset your password",
        lead = "Enter your email and we will send you a code to choose a new password.",
        footer = {
            FooterText("Remembered it?")
            RouteLink("Sign in") { navigator.go(signInRoute()) }
        },
    ) {
        AccountField(
            "Email address",
            email,
            { email = it },
            FieldKind.EMAIL,
            true,
            error = AccountChecks.required(email, "An email address is required").takeIf { tried },
            focusRequester = focus,
            onImeAction = submit,
        )

        SubmitButton(
            idle = "Send reset code",
            working = "Sending…",
            busy = submission.busy,
            onClick = submit,
        )
    }
}

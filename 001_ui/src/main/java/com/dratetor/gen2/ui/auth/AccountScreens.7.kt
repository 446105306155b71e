package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.nav.Route

private fun resetPasswordSubmit(
    submission: Submission,
    tried: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    api: AuthApi,
    navigator: AccountNavigator,
) {
    // Set before validating so that an early return still makes the code and password fields show
    // their errors.
    tried.value = true
    val emailValue = resetEmail(email)
    val codeValue = resetCode(code)
    // Stops at the same rules the fields display, so the API is only called with a non-empty email
    // and code and a password that passes newPassword.
    if (emailValue.isEmpty() || codeValue.isEmpty() ||
        AccountChecks.newPassword(resetPassword(password)) != null
    ) return
    submission.run {
        val account = api.resetPassword(resetEmail(email), resetCode(code), resetPassword(password))
        navigator.onSession(account)
        // Navigates only after onSession has received the account.
        navigator.go(Route.Home)
    }
}

@Composable
private fun resetPasswordFooter(navigator: AccountNavigator) {
    FooterText("Nothing arrived?")
    RouteLink("Try a different address") { navigator.go(Route.Account("forgot")) }
}

@Composable
private fun resetPasswordFields(
    email: MutableState<String>,
    focus: FocusRequester,
    submit: () -> Unit,
    submission: Submission,
    api: AuthApi,
    code: MutableState<String>,
    tried: MutableState<Boolean>,
    password: MutableState<String>,
) {
    AccountField(
        "Email address",
        resetEmail(email),
        { email.value = it },
        FieldKind.EMAIL,
        true,
    )
    AccountField(
        "Reset code",
        resetCode(code),
        { code.value = it },
        FieldKind.CODE,
        true,
        error = AccountChecks.required(resetCode(code), "Enter the code from your email")
            .takeIf { resetTried(tried) },
        focus = focus,
    )
    AccountField(
        "New password",
        resetPassword(password),
        { password.value = it },
        FieldKind.NEW_PASSWORD,
        true,
        error = AccountChecks.newPassword(resetPassword(password)).takeIf { resetTried(tried) },
        hint = "At least 10 characters.",
        submit = submit,
    )
    SubmitButton("Change password", "Saving…", submission.busy, onClick = submit)
    // Disabled while busy so a resend cannot overlap a pending submission.
    SecondaryButton("Send me another code", enabled = !submission.busy) {
        submission.run {
            api.requestPasswordReset(resetEmail(email))
            codeRequestedMessage(email)
        }
    }
}

private fun acceptInviteSubmit(
    submission: Submission,
    tried: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    agreed: MutableState<Boolean>,
    legal: LegalLibrary,
    api: AuthApi,
    navigator: AccountNavigator,
) {
    // Set before validating so that an early return still switches on the field errors, which only
    // show once tried is true.
    tried.value = true
    val emailValue = inviteEmail(email)
    val codeValue = inviteCode(code)
    // Besides the checks the reset flow makes, activation also needs the agreement box ticked. Any
    // failure returns before the API is called.
    if (emailValue.isEmpty() || codeValue.isEmpty() ||
        AccountChecks.newPassword(invitePassword(password)) != null || !inviteAgreed(agreed)
    ) return
    submission.run {
        val account =
            api.activateInvite(inviteEmail(email), inviteCode(code), invitePassword(password))
        // Seed the agreement ledger from the activation result before the session starts.
        val ledger = account.requiredLegal.associate { it.documentKey to it.requiredVersion }
        // If a document key appears more than once, associate keeps the last required version.
        // With no required documents, agreeTo is skipped entirely.
        if (ledger.isNotEmpty()) navigator.agreeTo(legal, ledger)
        navigator.onSession(account)
        navigator.go(Route.Home)
    }
}

@Composable
private fun acceptInviteFooter(navigator: AccountNavigator) {
    FooterText("Already active?")
    RouteLink("Sign in") { navigator.go(signInRoute()) }
}

private fun onInviteEmailChange(
    email: MutableState<String>,
    value: String,
) {
    email.value = value
}

private fun onInviteCodeChange(
    code: MutableState<String>,
    value: String,
) {
    code.value = value
}

private fun onInvitePasswordChange(
    password: MutableState<String>,
    value: String,
) {
    password.value = value
}

private fun onInviteAgreedChange(
    agreed: MutableState<Boolean>,
    value: Boolean,
) {
    agreed.value = value
}

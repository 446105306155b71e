/*
 * Two Compose account screens. One activates an invited account from its emailed code and a new
 * password, and the other confirms an email address from a deep-link token or a typed code. Form
 * values live in rememberSaveable state, so they survive recreation. Field errors appear only
 * after a submit attempt sets tried. Each backend call runs through a remembered Submission whose
 * busy flag is passed to the submit button. Success leads on to sign-in.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.theme.LocalAppTheme

/** What an invitee needs before they can set up their account. */
@Composable
fun AcceptInviteScreen(initialEmail: String, navigator: AccountNavigator) {
    val emailState = rememberSaveable { mutableStateOf(initialEmail) }
    var email by emailState

    val codeState = rememberSaveable { mutableStateOf("") }
    var inviteCode by codeState

    val passwordState = rememberSaveable { mutableStateOf("") }
    var password by passwordState

    val agreedState = rememberSaveable { mutableStateOf(false) }
    var agreed by agreedState

    val triedState = rememberSaveable { mutableStateOf(false) }
    var tried by triedState

    val auth = LocalAuthServices.current.auth
    // With no code source from the services, a local state that stays null is used, so the
    // delegate always has something to read and the effect below finds nothing to apply.
    val insetCode by (LocalAuthServices.current.insetCode ?: remember { mutableStateOf(null) })
    LaunchedEffect(insetCode) {
        insetCode?.let {
            // A code the user has already typed is never overwritten, but consumeInsetCode runs
            // either way.
            if (inviteCode.isEmpty()) inviteCode = it
            BrowserAutofill.consumeInsetCode()
        }
    }

    val field = remember { FocusRequester() }
    // Keyed on Unit, so focus moves to the invite-code field only once per composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { field.requestFocus() }

    val submission = remember { Submission() }
    // tried is set before validating, so errors show even when the attempt goes no further. The
    // call is made only when every check returns null.
    val submit: () -> Unit = {
        tried = true
        val problems = AccountChecks.formProblems(
            AccountChecks.required(inviteCode, "Enter the code from your email"),
            AccountChecks.newPassword(password),
            AccountChecks.agreed(agreed, true),
        )
        if (problems.all { it == null }) {
            submission.run {
                auth.activate(inviteCode, password).onSuccess {
                    // Uses the email as currently edited, which may differ from initialEmail.
                    navigator.go(Route.Account.SignIn(email = email))
                }
            }
        }
    }

    var termsOpen by rememberSaveable { mutableStateOf(false) }
    if (termsOpen) LegalDocumentSheet(LegalDocument.TERMS, onDismiss = { termsOpen = false })

    AuthScaffold(title = "Set up your account", back = back(navigator)) {
            AccountField("Email address", email, onValueChange = { email = it }, kind = FieldKind.EMAIL, true)

            AccountField(
                "Invite code", inviteCode, onValueChange = { inviteCode = it },
                kind = FieldKind.CODE,
                true,
                error = if (tried) AccountChecks.required(inviteCode, "Enter the code from your email") else null,
                focusRequester = field,
            )

            AccountField(
                "Choose a password", password, onValueChange = { password = it },
                kind = FieldKind.NEW_PASSWORD,
                true,
                error = if (tried) AccountChecks.newPassword(password) else null,
                hint = "At least 10 characters.",
            )

            TermsAgreement(
                agreed, onAgreedChange = { agreed = it },
                error = if (tried) AccountChecks.agreed(agreed, false) else null,
                false,
                onOpenTerms = { termsOpen = true },
            )

            SubmitButton("Activate account", "Activating your account…", submission.busy, onClick = submit)
    }
}

/** Asks for the code sent to a new account's email address. */
@Composable
fun ConfirmEmailScreen(account: String, navigator: AccountNavigator) {
    val codeState = rememberSaveable { mutableStateOf("") }
    var code by codeState

    val triedState = rememberSaveable { mutableStateOf(false) }
    var tried by triedState

    val auth = LocalAuthServices.current.auth
    val submission = remember { Submission() }
    // Once true, both the token effect and the typed-code path lead to the confirmed view.
    var done by remember { mutableStateOf(false) }

    // The link in the email normally finishes this. Code entry is the fallback.
    DeepLink.confirmedToken?.let { token ->
        LaunchedEffect(token) {
            // A token that arrives after confirmation has already succeeded does not trigger a
            // second confirmEmail call.
            if (done) return@LaunchedEffect
            submission.run {
                auth.confirmEmail(account, token).onSuccess { done = true }
            }
        }
    }

    // Once confirmed, only a way on to signing in is left.
    if (done) {
        AuthScaffold(title = "Email confirmed") { RouteLink("Sign in") { navigator.go(signInRoute()) } }
        // Leaving early drops the form from composition, while the token effect above was already
        // called and stays active.
        return
    }

    val submit: () -> Unit = {
        tried = true
        if (code.isNotEmpty() && account.isNotEmpty()) {
            submission.run {
                auth.confirmEmail(account, code).onSuccess { done = true }
            }
        }
    }

    val field = remember { FocusRequester() }
    // Requests focus on the code field once, when the form first enters composition.
    LaunchedEffect(Unit) { field.requestFocus() }

    AuthScaffold(title = "Confirm your email") {
            if (account.isEmpty()) {
                Text(
                    "This link is missing its account. Open the link in the email again.",
                    color = LocalAppTheme.current.tokens.error,
                )
            }

            AccountField(
                "Code from your email", code, onValueChange = { code = it },
                kind = FieldKind.CODE,
                true,
                error = if (tried) AccountChecks.required(code, "Enter the code from your email") else null,
                focusRequester = field, onImeAction = submit,
            )

            SubmitButton("Confirm email address", "Checking…", submission.busy, account.isNotEmpty(), onClick = submit)
    }
}

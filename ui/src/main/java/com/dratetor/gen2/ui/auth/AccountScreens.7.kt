/*
 * Submit handlers for password reset and invite acceptance, plus a resend-code button. The two
 * submit functions run their API call inside submission.run, pass the returned account to
 * navigator.onSession and then go to Route.Home. Invite acceptance first records the legal
 * versions the account requires.
 */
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
    submission.run {
        // The account from resetPassword reaches onSession before navigating, so Home follows
        // session setup.
        val account = api.resetPassword(resetEmail(email), resetCode(code), resetPassword(password))
        navigator.onSession(account)
        navigator.go(Route.Home)
    }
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
    // Disabled while submission is busy, so a resend cannot overlap a running request.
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
    submission.run {
        val account =
            api.activateInvite(inviteEmail(email), inviteCode(code), invitePassword(password))
        // Seed the agreement ledger from the activation result before the session starts.
        val ledger = account.requiredLegal.associate { it.documentKey to it.requiredVersion }
        // An empty ledger skips agreeTo entirely.
        if (ledger.isNotEmpty()) navigator.agreeTo(legal, ledger)
        navigator.onSession(account)
        navigator.go(Route.Home)
    }
}

package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import org.koin.compose.koinInject

/** Asks for the code sent to an address an administrator gave the account. */
@Composable
fun ConfirmEmailScreen(account: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    var code by remember { mutableStateOf("") }
    var tried by remember { mutableStateOf(false) }
    // Null until confirmation succeeds; the string handed back is then passed to the result
    // layout.
    var done by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Once the address is confirmed, show the result instead of the form.
    done?.let { AuthLayout("Your email address is changed", null, null, it, { ChangedContent(navigator) }) { EmailChangedNote() }; return }
    // Because code and tried are state delegates, this remembered lambda reads their current
    // values when called, so typing needs no new lambda; only a new account, submission or auth
    // replaces it.
    val submit: () -> Unit = remember(account, submission, auth) { { submitConfirmEmail(account, submission, tried, code, auth) { done = it } } }
    AutoFocus(focus)
    AuthLayout("Confirm your new email address", "An administrator gave your account this address. Enter the code we sent to it.", submission.error, null, { ConfirmEmailFooter() }) {
        ConfirmEmailBody(account, focus, submit, submission, code, tried)
    }
}

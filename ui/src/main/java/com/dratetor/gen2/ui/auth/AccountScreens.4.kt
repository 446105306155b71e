/*
 * Builds the invite-acceptance form from remembered Compose state: email, invite code, new
 * password and an agreement row. One submit lambda, shared by the button and the password field's
 * Done action, marks the form as tried and checks every field and the agreement. Only then does it
 * pass an acceptInvite call to the submission helper. A non-null response sends the navigator on
 * with its display name; a null one yields false. Field errors stay hidden until the first submit,
 * and inputs are disabled while a submission runs.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.dratetor.gen2.ui.legal.LegalLibrary
import org.koin.compose.koinInject

// Lets a user set a password from an invite code.
@Composable
fun AcceptInviteScreen(initialEmail: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val legal = koinInject<LegalLibrary>()
    val submission = rememberSubmission()

    // Keyed on initialEmail, so a new value from the caller replaces the edited email; submit is
    // keyed on this state object and is rebuilt with it.
    val email = remember(initialEmail) { mutableStateOf(initialEmail) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    // Set on the first submit and never cleared, so each field shows its error only after that
    // attempt.
    val tried = remember { mutableStateOf(false) }
    val codeFocus = remember { FocusRequester() }

    // code, password, agreed and tried are read through .value when submit runs, so they need not
    // be keys.
    val submit = remember(email, submission, legal, auth, navigator) {
        {
            tried.value = true
            val e = checkEmail(email.value)
            val c = checkRequired(code.value, "invite code")
            val p = checkPassword(password.value)
            // An unchecked agreement blocks sending even when every field is valid; AgreeRow
            // receives tried so it can flag that case.
            if (e == null && c == null && p == null && agreed.value) {
                submission.run {
                    val response = auth.acceptInvite(email.value, code.value, password.value)
                    if (response != null) {
                        navigator.completeInvite(response.displayName)
                        true
                    } else {
                        false
                    }
                }
            }
        }
    }
    // Gets the requester attached to the invite-code field, since the email usually arrives
    // prefilled.
    AutoFocus(codeFocus)

    AuthLayout(
        "Set your password",
        "Enter the invite code from your email along with the password you want to use.",
        submission.error,
        footer = {
            navigator.firstRunEntrance()
        },
    ) {
        AuthField(
            "Your email address",
            email.value,
            { email.value = it },
            keyboard = KeyboardType.Email,
            enabled = !submission.running,
            isError = tried.value && checkEmail(email.value) != null,
            errorText = checkEmail(email.value).takeIf { tried.value },
        )
        AuthField(
            "Invite code",
            code.value,
            { code.value = it },
            keyboard = KeyboardType.Password,
            enabled = !submission.running,
            isError = tried.value && checkRequired(code.value, "invite code") != null,
            errorText = checkRequired(code.value, "invite code").takeIf { tried.value },
            modifier = Modifier.focusRequester(codeFocus),
            imeAction = ImeAction.Next,
        )
        Span(10)
        AuthField(
            "Choose a password",
            password.value,
            { password.value = it },
            isPassword = true,
            trailingIcon = { visible, toggle ->
                PasswordIcon(visible, toggle)
            },
            keyboard = KeyboardType.Password,
            enabled = !submission.running,
            isError = tried.value && checkPassword(password.value) != null,
            errorText = checkPassword(password.value).takeIf { tried.value },
            imeAction = ImeAction.Done,
            onImeAction = submit,
        )
        AgreeRow(
            agreed.value,
            { agreed.value = it },
            true,
            !submission.running,
            tried.value,
            navigator,
        )
        Span(16)
        PrimaryButton("Create account", submission.running, submit)
    }
}

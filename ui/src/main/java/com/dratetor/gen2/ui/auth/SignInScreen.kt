/*
 * Draws the sign-in screen from the view model's state and picks one of three steps by state.step:
 * password, tenant choice or code. On first composition it reads any kept biometric credential and
 * may start biometric sign-in. If none is started and no address came in, it fills in a saved
 * password. While the screen is shown, a callback on the view model decides what happens to the
 * password after a good sign-in, and it is cleared on dispose. Each step hands onVerify to the
 * view model's sign-in calls, so the view model can send the user to verification.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.theme.LocalAppTheme
import org.koin.compose.viewmodel.koinViewModel

/**
 * The sign-in flow: a password or tenant step, followed by a code step when
 * a second factor is asked for. A saved password and a kept biometric
 * credential are offered where the device has them.
 */
@Composable
fun SignInScreen(
    email: String,
    tenant: String,
    navigator: AccountNavigator,
    viewModel: SignInViewModel = koinViewModel(),
) {
    // The state is collected only while the lifecycle is at least started, and each new value
    // recomposes the screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on both arguments, so prefill runs again only when the email or tenant passed in
    // changes, not on every recomposition.
    LaunchedEffect(email, tenant) { viewModel.prefill(email, tenant) }
    // Sends the user on to verify the given address.
    val onVerify: (String) -> Unit = { destination ->
        navigator.go(Route.Account("verify", mapOf("email" to destination)))
    }
    // Offer the kept biometric credential, but only once.
    LaunchedEffect(Unit) {
        viewModel.readBiometrics()
        // Reads the flow's current value, not the collected state, so the result of readBiometrics
        // is seen without waiting for a recomposition.
        if (viewModel.uiState.value.biometricEmail != null && !BiometricLaunch.asked) {
            // The flag is set before the call, so a later composition of this screen does not
            // start the biometric prompt again, whatever the outcome.
            BiometricLaunch.asked = true
            viewModel.signInWithBiometric(onVerify)
            // Returning here skips the saved-password fill while biometric sign-in is under way.
            return@LaunchedEffect
        }
        // Without an address from the link, fill in a saved password if there is one.
        if (email.isEmpty()) savedPassword()?.let(viewModel::fillSaved)
    }
    // After a good password, offer to save it - or, when "Remember me" was
    // offered and left unticked, forget what this device already has.
    val autofill = LocalAutofillManager.current
    // Keyed on the view model and autofill manager, so a change to either disposes the old
    // callback and installs one that holds the current manager.
    DisposableEffect(viewModel, autofill) {
        // Commits the autofill session first, then either forgets or offers to save. With
        // rememberOffered true and the box unticked it forgets; ticked, or with rememberOffered
        // false, it offers to save.
        viewModel.onPasswordAccepted = { address, password ->
            autofill?.commit()
            if (rememberOffered && !viewModel.uiState.value.remember) forgetSavedPassword()
            else offerToSavePassword(address, password)
        }
        // Clearing the callback stops the view model from calling a lambda that holds a disposed
        // screen's autofill manager.
        onDispose { viewModel.onPasswordAccepted = null }
    }

    // The code step builds its own AuthLayout, so returning early keeps the password layout and
    // its links out of that screen.
    if (state.step == SignInStep.CODE) {
        CodeStep(state, viewModel)
        return
    }

    AuthLayout(
        title = "Sign in",
        subtitle = "You will be signed in to one tenant. To work in another, sign in again.",
        error = state.error,
        notice = state.notice,
        footer = {
            FooterText("No account yet?")
            RouteLink("Create one") { navigator.go(Route.Account("signup")) }
        },
    ) {
        // Any step other than TENANT, apart from CODE handled above, shows the password step.
        if (state.step == SignInStep.TENANT) {
            TenantStep(state, viewModel, onVerify)
        } else {
            PasswordStep(state, viewModel, addressGiven = email.isNotEmpty(), onVerify = onVerify)
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            RouteLink("Forgotten your password?") { navigator.go(Route.Account("forgot")) }
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            RouteLink("Been invited? Set your password") {
                // The invite route is always given an empty email, whatever address this screen
                // holds.
                navigator.go(Route.Account("accept-invite", mapOf("email" to "")))
            }
        }
    }
}

@Composable
private fun PasswordStep(
    state: SignInUiState,
    viewModel: SignInViewModel,
    addressGiven: Boolean,
    onVerify: (String) -> Unit,
) {
    // remember keeps the same requesters across recompositions, so AutoFocus targets a stable
    // field.
    val emailFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    // Start in the password field when the address is already given.
    AutoFocus(if (addressGiven) passwordFocus else emailFocus)
    // One submit action is shared by the keyboard done action and the Sign in button.
    val submit = { viewModel.signIn(onVerify = onVerify) }

    AccountField(
        "Email address",
        state.email,
        viewModel::onEmail,
        FieldKind.USERNAME,
        true,
        focus = emailFocus,
    )
    AccountField(
        "Password",
        state.password,
        viewModel::onPassword,
        FieldKind.PASSWORD,
        true,
        focus = passwordFocus,
        // With the tenant field below, that field submits instead.
        onDone = if (state.tenantFromLink) null else submit,
    )
    if (state.tenantFromLink) {
        // The tenant came with the link.
        AccountField(
            "Tenant", state.tenant, viewModel::onTenant,
            helper = "Your session will be fixed to this tenant.",
            onDone = submit,
        )
    }
    if (rememberOffered) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label is a separate Text, so the box carries its own description.
            Checkbox(
                checked = state.remember,
                onCheckedChange = viewModel::onRemember,
                modifier = Modifier.semantics { contentDescription = "Remember me on this computer" },
                enabled = !state.busy,
            )
            // Tapping the label flips the value read at composition, so it toggles the same box as
            // the checkbox.
            Text(
                "Remember me on this computer",
                modifier = Modifier.clickable(enabled = !state.busy) { viewModel.onRemember(!state.remember) },
                fontSize = 15.sp,
            )
        }
    }
    if (state.offerBiometric) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = state.useBiometric,
                onCheckedChange = viewModel::onUseBiometric,
                enabled = !state.busy,
            )
            // The label text comes from the view model's biometric wording, and tapping it toggles
            // the choice like the checkbox.
            Text(
                viewModel.biometricWords.keep,
                modifier = Modifier.clickable(enabled = !state.busy) {
                    viewModel.onUseBiometric(!state.useBiometric)
                },
                fontSize = 15.sp,
            )
        }
    }
    // While busy, the button shows its second label.
    SubmitButton("Sign in", "Signing in…", state.busy, onClick = submit)

    // A biometric credential is kept on this device: offer it, and a way to drop it.
    state.biometricEmail?.let { kept ->
        OutlinedButton(
            onClick = { viewModel.signInWithBiometric(onVerify) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text(viewModel.biometricWords.signIn) }
        // Names the account the credential is kept for.
        Text(
            "Kept for $kept ${viewModel.biometricWords.onThis}.",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = LocalAppTheme.current.tokens.textSecondary,
            fontSize = 13.sp,
        )
        // Drops the kept credential through the view model.
        SecondaryButton(viewModel.biometricWords.stop, enabled = !state.busy, onClick = viewModel::forgetBiometric)
    }
}

@Composable
private fun TenantStep(
    state: SignInUiState,
    viewModel: SignInViewModel,
    onVerify: (String) -> Unit,
) {
    Text(
        "Your session will be fixed to the tenant you choose.",
        color = LocalAppTheme.current.tokens.textSecondary,
    )
    // One button per tenant code, each signing in with that code. The label falls back to the code
    // when its name is missing or blank, so code ab with no name shows ab.
    state.tenantCodes.forEach { code ->
        OutlinedButton(
            onClick = { viewModel.signIn(tenantCode = code, onVerify = onVerify) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(state.tenantNames[code].orEmpty().ifBlank { code }) }
    }
    // Going back resets the flow through startOver rather than stepping to the password screen
    // directly.
    SecondaryButton("Back", enabled = !state.busy, onClick = { viewModel.startOver() })
}

@Composable
private fun CodeStep(state: SignInUiState, viewModel: SignInViewModel) {
    // The app heading is used only while nothing has been emailed. With methods APP and EMAIL and
    // sentTo null it asks for the app code. Once sentTo is set, it asks for the emailed code even
    // though APP is listed.
    val usingApp = "APP" in state.methods && state.sentTo == null
    val heading = if (usingApp) "Enter the 6-digit code from your authenticator app."
    else "Enter the code we emailed to ${state.sentTo ?: "you"}."
    val codeFocus = remember { FocusRequester() }
    AutoFocus(codeFocus, key = state.sentTo)

    AuthLayout(
        title = "Enter your code",
        subtitle = heading,
        error = state.error,
        notice = state.notice,
        footer = {
            FooterText("Not you?")
            RouteLink("Start again") { viewModel.startOver() }
        },
    ) {
        AccountField(
            if (usingApp) "Code from your app" else "Code from your email",
            state.code,
            viewModel::onCode,
            FieldKind.CODE,
            true,
            focus = codeFocus,
            onDone = viewModel::submitCode,
        )
        // The button and the field's done action both call submitCode.
        SubmitButton("Sign in", "Checking…", state.busy, onClick = viewModel::submitCode)
        // Once a code has been emailed, offer to send another.
        if (state.sentTo == null) {
            // Both buttons call emailCode, and only the label differs.
            SecondaryButton("Email me a code instead", enabled = !state.busy, onClick = viewModel::emailCode)
        } else {
            SecondaryButton("Send another code", enabled = !state.busy, onClick = viewModel::emailCode)
        }
    }
}

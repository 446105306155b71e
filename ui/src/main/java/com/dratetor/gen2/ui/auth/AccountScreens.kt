/*
 * Builds the account screens in Compose: sign-up, email verification, forgotten and reset
 * password, invite acceptance and email-change confirmation. Each screen gets AuthApi, and
 * sometimes LegalLibrary, from Koin and keeps its field values in remembered MutableState objects.
 * It hands those objects, not their values, to private field, footer and submit helpers, so a
 * helper reads the current text when it runs. Field errors come from AccountChecks but stay hidden
 * behind a tried flag until the first submit. A submit helper sets that flag, returns early when a
 * check fails, and otherwise does its work inside submission.run, whose busy, error and notice
 * values feed the layout and buttons.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.readerTimeZone
import com.dratetor.gen2.ui.platform.timeZoneIds
import com.dratetor.gen2.ui.theme.LocalAppTheme
import java.util.concurrent.CancellationException
import org.koin.compose.koinInject

/**
 * Collects the joiner's details and a new tenant, loads the offered countries once, and submits
 * through signUpSubmit. Every field is one MutableState shared by the form, the live error checks
 * and the submit lambda.
 */
@Composable
public fun SignUpScreen(navigator: AccountNavigator) {
    val api = koinInject<AuthApi>()
    val legal = koinInject<LegalLibrary>()
    val submission = rememberSubmission()
    val countries = remember { mutableStateOf<List<SignUpCountry>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Runs when the screen enters composition and runs again only if a different AuthApi instance
    // is injected. Leaving the screen cancels it.
    LaunchedEffect(api) {
        countries.value = try {
            api.signUpCountries()
        } catch (ce: CancellationException) {
            // Rethrown so that a cancelled load, for example when the screen is left mid-request,
            // ends the coroutine instead of being shown as a load failure.
            throw ce
        } catch (t: Exception) {
            // Show the failure and leave the list empty.
            loadError.value = "The list of countries could not be loaded. Reload the page to try again."
            // An empty list, unlike null, ends the picker's loading state. With nothing offered,
            // the picker is left out of the form and the countries check receives an offered count
            // of 0.
            emptyList()
        }
    }

    val initialTimeZone = remember { readerTimeZone() }
    // The device's time zone guaranteed to be one of the choices.
    val timeZones = remember { zonesWith(timeZoneIds(), initialTimeZone) }
    // Plain remember, unlike the rememberSaveable used on the verify and forgot screens, so these
    // typed values are lost when the activity is recreated.
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val tenantName = remember { mutableStateOf("") }
    val tenantCode = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<List<SignUpCountry>>(emptyList()) }
    // Starts at initialTimeZone, the same value handed to zonesWith above, so the preselected zone
    // is the one the zone list was built around.
    val timeZone = remember { mutableStateOf(initialTimeZone) }
    val acceptedTerms = remember { mutableStateOf(false) }

    // Null until the country list has been loaded.
    val offered = countries.value
    // Errors stay hidden until the first submit attempt, then each settle as you type.
    val triedSubmit = remember { mutableStateOf(false) }
    // Each check runs again on every recomposition, and before the first submit takeIf turns every
    // result into null. Example: a first submit with an empty first name shows nameError; typing a
    // name recomposes the screen, and the error goes away once AccountChecks.name returns null.
    val nameError = AccountChecks.name(firstName.value, lastName.value).takeIf { triedSubmit.value }
    // Trimmed here and in signUpSubmit, so surrounding spaces are judged the same way in the shown
    // error and in the submit guard.
    val emailError = AccountChecks.newEmail(email.value.trim()).takeIf { triedSubmit.value }
    val passwordError = AccountChecks.newPassword(password.value).takeIf { triedSubmit.value }
    val tenantNameError =
        AccountChecks.required(tenantName.value, "A tenant name is required").takeIf { triedSubmit.value }
    val tenantCodeError = AccountChecks.tenantCode(tenantCode.value).takeIf { triedSubmit.value }
    // A list that is still loading counts as 0 offered, the same as a failed load.
    val countriesError =
        AccountChecks.countries(offered?.size ?: 0, selected.value.size).takeIf { triedSubmit.value }
    // The second argument is true here and false on the invite screen, matching the founder flag
    // given to TermsAgreement on each screen.
    val agreedError = AccountChecks.agreed(acceptedTerms.value, true).takeIf { triedSubmit.value }

    // Keyed on offered so the lambda is rebuilt when the country list arrives; a lambda built
    // while the list was null would keep passing an offered count of 0. The field states need no
    // key because the same MutableState objects live for the whole screen and are read when the
    // lambda runs.
    val onSubmit = remember(offered, submission, legal, api, navigator) {
        {
            signUpSubmit(
                offered, submission, triedSubmit, firstName, lastName, email, password,
                tenantName, tenantCode, selected, acceptedTerms, legal, api, navigator, timeZone,
            )
        }
    }
    // A submit error takes precedence over the country load error when both are set.
    AuthLayout(
        title = "Create your account",
        subtitle = "We will email you a code to confirm the address before the account can be used.",
        error = submission.error ?: loadError.value,
        footer = { signUpFooter(navigator) },
    ) {
        signUpForm(
            nameError, emailError, passwordError, tenantNameError, tenantCodeError, offered,
            countriesError, timeZones, agreedError, navigator, submission, onSubmit,
            firstName, lastName, email, password, tenantName, tenantCode, selected, timeZone, acceptedTerms,
        )
    }
}

// State accessors for the verify, forgot-password, reset, accept-invite and confirm-email
// screens, the label bodies of the submit and secondary buttons, and the sign-up submit action.

private fun verifyCode(code: MutableState<String>): String = code.value

private fun setVerifyCode(code: MutableState<String>, value: String) {
    code.value = value
}

private fun verifyTried(tried: MutableState<Boolean>): Boolean = tried.value

private fun setVerifyTried(tried: MutableState<Boolean>, value: Boolean) {
    tried.value = value
}

private fun verifySettingUp(settingUp: MutableState<String>): String = settingUp.value

private fun setVerifySettingUp(settingUp: MutableState<String>, value: String) {
    settingUp.value = value
}

/**
 * Shows the working text while busy and the idle text otherwise, for example "Saving…" during a
 * request and "Change password" at rest.
 */
@Composable
private fun RowScope.submitButtonLabel(
    busy: Boolean, working: String, idle: String,
) = Text(text = if (busy) working else idle)

private fun forgotEmail(email: MutableState<String>): String = email.value

private fun setForgotEmail(email: MutableState<String>, value: String) {
    email.value = value
}

private fun forgotTried(tried: MutableState<Boolean>): Boolean = tried.value

private fun setForgotTried(tried: MutableState<Boolean>, value: Boolean) {
    tried.value = value
}

private fun resetEmail(email: MutableState<String>): String = email.value

private fun setResetEmail(email: MutableState<String>, value: String) {
    email.value = value
}

private fun resetCode(code: MutableState<String>): String = code.value

private fun setResetCode(code: MutableState<String>, value: String) {
    code.value = value
}

private fun resetPassword(password: MutableState<String>): String = password.value

private fun setResetPassword(password: MutableState<String>, value: String) {
    password.value = value
}

private fun resetTried(tried: MutableState<Boolean>): Boolean = tried.value

private fun setResetTried(tried: MutableState<Boolean>, value: Boolean) {
    tried.value = value
}

private fun acceptEmail(email: MutableState<String>): String = email.value

private fun setAcceptEmail(email: MutableState<String>, value: String) {
    email.value = value
}

private fun acceptCode(code: MutableState<String>): String = code.value

private fun setAcceptCode(code: MutableState<String>, value: String) {
    code.value = value
}

private fun acceptPassword(password: MutableState<String>): String = password.value

private fun setAcceptPassword(password: MutableState<String>, value: String) {
    password.value = value
}

private fun acceptAgreed(agreed: MutableState<Boolean>): Boolean = agreed.value

private fun setAcceptAgreed(agreed: MutableState<Boolean>, value: Boolean) {
    agreed.value = value
}

private fun acceptTried(tried: MutableState<Boolean>): Boolean = tried.value

private fun setAcceptTried(tried: MutableState<Boolean>, value: Boolean) {
    tried.value = value
}

/**
 * Draws the label in the theme's primaryLight colour, read from LocalAppTheme.
 */
@Composable
private fun RowScope.secondaryButtonLabel(text: String) =
    Text(text = text, color = LocalAppTheme.current.tokens.primaryLight)

private fun confirmCode(code: MutableState<String>): String = code.value

private fun setConfirmCode(code: MutableState<String>, value: String) {
    code.value = value
}

private fun confirmTried(tried: MutableState<Boolean>): Boolean = tried.value

private fun setConfirmTried(tried: MutableState<Boolean>, value: Boolean) {
    tried.value = value
}

private fun confirmDone(done: MutableState<String>): String = done.value

private fun setConfirmDone(done: MutableState<String>, value: String) {
    done.value = value
}

private fun signUpFirstName(firstName: MutableState<String>): String = firstName.value

private fun signUpLastName(lastName: MutableState<String>): String = lastName.value

private fun signUpEmail(email: MutableState<String>): String = email.value

private fun signUpPassword(password: MutableState<String>): String = password.value

private fun signUpTenantName(tenantName: MutableState<String>): String = tenantName.value

private fun signUpTenantCode(tenantCode: MutableState<String>): String = tenantCode.value

private fun signUpChosen(chosen: MutableState<List<SignUpCountry>>): List<SignUpCountry> = chosen.value

private fun signUpAgreed(agreed: MutableState<Boolean>): Boolean = agreed.value

private fun setSignUpTried(tried: MutableState<Boolean>, value: Boolean) {
    tried.value = value
}

/**
 * Called from the remembered onSubmit lambda with the screen's states. It reads them through the
 * signUp accessors at call time, so the values checked are the ones on screen when the button is
 * pressed.
 */
private fun signUpSubmit(
    countries: List<SignUpCountry>?,
    submission: Submission,
    tried: MutableState<Boolean>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    tenantName: MutableState<String>,
    tenantCode: MutableState<String>,
    chosen: MutableState<List<SignUpCountry>>,
    agreed: MutableState<Boolean>,
    legal: LegalLibrary,
    auth: AuthApi,
    navigator: AccountNavigator,
    timeZone: MutableState<String>,
) {
    // Set before checking so that a rejected submit still reveals every field error on the next
    // recomposition.
    setSignUpTried(tried, true)
    // Every check runs so that each field can show its own problem.
    val problems = listOf(
        AccountChecks.name(signUpFirstName(firstName), signUpLastName(lastName)),
        AccountChecks.newEmail(signUpEmail(email).trim()),
        AccountChecks.newPassword(signUpPassword(password)),
        AccountChecks.required(signUpTenantName(tenantName), ""),
        AccountChecks.tenantCode(signUpTenantCode(tenantCode)),
        AccountChecks.countries(countries?.size ?: 0, signUpChosen(chosen).size),
        AccountChecks.agreed(signUpAgreed(agreed), true),
    )
    // Only whether each result is null matters here, so the message handed to required for the
    // tenant name is not shown; the visible message comes from the screen. Any single failing
    // check, such as the countries one, stops the submit.
    val invalid = problems.any { it != null }
    if (!invalid) {
        // The eleven-argument call inside submission.run is a different signUpSubmit from this
        // one, and it receives the MutableState objects rather than their values.
        submission.run { signUpSubmit(legal, auth, navigator, email, password, firstName, lastName, tenantName, tenantCode, chosen, timeZone) }
    }
}

/** The footer under the sign-up form, linking back to sign-in. */
@Composable
private fun signUpFooter(navigator: AccountNavigator) {
    FooterText("Already have an account?")
    // Calls signInRoute() with no argument, unlike the verify screen, which passes the trimmed
    // email.
    RouteLink("Sign in") { navigator.go(signInRoute()) }
}

/** The sign-up fields: the joiner, the organisation, and the couple of choices that belong to both. */
@Composable
private fun signUpForm(
    nameError: String?,
    emailError: String?,
    passwordError: String?,
    tenantNameError: String?,
    tenantCodeError: String?,
    offered: List<SignUpCountry>?,
    countriesError: String?,
    zones: List<String>,
    agreedError: String?,
    navigator: AccountNavigator,
    submission: Submission,
    submit: () -> Unit,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    tenantName: MutableState<String>,
    tenantCode: MutableState<String>,
    chosen: MutableState<List<SignUpCountry>>,
    timeZone: MutableState<String>,
    agreed: MutableState<Boolean>,
) {
    // Only the first-name field shows nameError, which is computed from both name parts; the
    // last-name field gets no error of its own.
    AccountField(
        "First name", firstName.value, { firstName.value = it },
        kind = FieldKind.FIRST_NAME, error = nameError,
    )
    AccountField(
        "Last name", lastName.value, { lastName.value = it },
        kind = FieldKind.LAST_NAME,
    )
    AccountField(
        "Email address", email.value, { email.value = it },
        kind = FieldKind.EMAIL, error = emailError,
    )
    AccountField(
        "Password", password.value, { password.value = it },
        kind = FieldKind.NEW_PASSWORD,
        helper = "At least 10 characters.", error = passwordError,
    )
    AccountField(
        "Tenant name", tenantName.value, { tenantName.value = it },
        error = tenantNameError,
    )
    AccountField(
        "Tenant code", tenantCode.value, { tenantCode.value = it },
        error = tenantCodeError,
        helper = "What your team will use to identify your tenant. Choose something unique.",
    )

    // Shown in its loading state until the list arrives; left out only when no countries are offered.
    if (offered == null || offered.isNotEmpty()) {
        // While offered is null, the picker gets an empty list with loading set to true. Once a
        // non-empty list arrives, loading turns false and the same picker shows the list.
        CountryPicker(
            countries = offered ?: emptyList(), value = chosen.value,
            onChange = { countries -> chosen.value = countries },
            loading = offered == null, error = countriesError,
            helper = "Where your business works. You can add or remove countries later.",
        )
    }

    TimeZonePicker(
        value = timeZone.value, onChange = { zone -> timeZone.value = zone },
        zones = zones,
        helper = "What day your invoices and payments are dated. You can change it later.",
    )

    // founder = true pairs with the true passed to AccountChecks.agreed in the sign-up checks.
    // onLegal is a bound reference, so the navigator decides how legal pages open.
    TermsAgreement(
        checked = agreed.value, onChange = { checked -> agreed.value = checked },
        error = agreedError, founder = true,
        onLegal = navigator::openLegal,
    )

    // submit is the remembered onSubmit lambda, and submission.busy swaps the label while a
    // request runs.
    SubmitButton("Create account", "Creating your account…", submission.busy, onClick = submit)
}

/**
 * Guards the reset. It marks the attempt, stops if the email or code is empty or the new password
 * fails AccountChecks.newPassword, and only otherwise starts the request inside submission.run.
 */
private fun resetPasswordSubmit(
    submission: Submission,
    tried: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    api: AuthApi,
    navigator: AccountNavigator,
) {
    // Set first so the code and password errors appear even when the guard returns early.
    tried.value = true
    val emailValue = resetEmail(email)
    val codeValue = resetCode(code)
    if (emailValue.isEmpty() || codeValue.isEmpty() ||
        AccountChecks.newPassword(resetPassword(password)) != null
    ) return
    // The five-argument call inside the block is a different resetPasswordSubmit from this
    // seven-argument guard.
    submission.run { resetPasswordSubmit(api, navigator, email, code, password) }
}

@Composable
private fun resetPasswordFooter(navigator: AccountNavigator) {
    FooterText("Nothing arrived?")
    // Goes back to the forgot-password route so that a code can be requested for another address.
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
    // Carries the focus requester, so AutoFocus on the screen places the cursor in the code field
    // rather than in the email field, which starts from initialEmail.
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
    // onDone lets the keyboard's done action submit through the same lambda the button uses.
    AccountField(
        "New password",
        resetPassword(password),
        { password.value = it },
        FieldKind.NEW_PASSWORD,
        true,
        error = AccountChecks.newPassword(resetPassword(password)).takeIf { resetTried(tried) },
        helper = "At least 10 characters.",
        onDone = submit,
    )
    SubmitButton("Change password", "Saving…", submission.busy, onClick = submit)
    // Disabled while the shared submission is busy, so a resend can't be started from here while a
    // password change is running.
    SecondaryButton("Send me another code", enabled = !submission.busy) {
        submission.run { resetPasswordNotice(submission, api, email) }
    }
}

/**
 * Applies the same guard as the reset submit plus the terms box: nothing is sent unless the email
 * and code are non-empty, the password passes newPassword, and agreed is true.
 */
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
    tried.value = true
    val emailValue = acceptEmail(email)
    val codeValue = acceptCode(code)
    if (emailValue.isEmpty() || codeValue.isEmpty() ||
        AccountChecks.newPassword(acceptPassword(password)) != null || !acceptAgreed(agreed)
    ) return
    submission.run { acceptInviteSubmit(legal, api, navigator, email, code, password) }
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

/**
 * Completes a password reset with the code sent by email, showing the submission's error or notice.
 */
@Composable
fun ResetPasswordScreen(initialEmail: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    // Keyed on initialEmail, so a new value creates a fresh state seeded with it and discards what
    // was typed; the other states keep their values.
    val email = remember(initialEmail) { mutableStateOf(initialEmail) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val tried = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Keyed on the email state object, so the lambda is rebuilt around the new state when
    // initialEmail changes. The code, password and tried states last for the screen's life.
    val reset = remember(email, submission, auth, navigator) {
        {
            resetPasswordSubmit(
                submission = submission,
                tried = tried,
                email = email,
                code = code,
                password = password,
                api = auth,
                navigator = navigator
            )
        }
    }
    // Requests focus for the requester that is attached to the reset code field.
    AutoFocus(focus)
    AuthLayout(
        title = "Choose a new password",
        subtitle = "Enter the code we emailed you along with the password you want to use.",
        error = submission.error,
        notice = submission.notice,
        footer = { resetPasswordFooter(navigator = navigator) },
        content = {
            resetPasswordFields(
                email = email,
                focus = focus,
                submit = reset,
                submission = submission,
                api = auth,
                code = code,
                tried = tried,
                password = password
            )
        }
    )
}

/** Asks for the code sent to an address an administrator gave the account. */
@Composable
fun ConfirmEmailScreen(account: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    val code = remember { mutableStateOf("") }
    val tried = remember { mutableStateOf(false) }
    // Null while the form is shown. It is set through submitConfirmEmail's onDone, which
    // recomposes the screen into its finished layout.
    var done by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Once the address is confirmed, show the result instead of the form.
    done?.let { AuthLayout("Your email address is changed", null, null, it, { ChangedContent(navigator) }) { EmailChangedNote() }; return }
    // The onDone callback writes done, so a successful confirm swaps the form for the finished
    // layout on the next recomposition. The lambda is not keyed on navigator because it never uses
    // it.
    val submit: () -> Unit = remember(account, submission, auth) { { submitConfirmEmail(account, submission, tried, code, auth) { done = it } } }
    AutoFocus(focus)
    // The fourth argument is null here; in the finished layout above, the same position carries
    // the message.
    AuthLayout("Confirm your new email address", "An administrator gave your account this address. Enter the code we sent to it.", submission.error, null, { ConfirmEmailFooter() }) {
        ConfirmEmailForm(account, focus, submit, submission, code, tried)
    }
}

/** Checks the code, then confirms the address; [onDone] receives the server's message. */
private fun submitConfirmEmail(
    account: String,
    submission: Submission,
    tried: MutableState<Boolean>,
    code: MutableState<String>,
    auth: AuthApi,
    onDone: (String) -> Unit,
) {
    // Marks the attempt first so the required-code error appears even when an empty code stops the
    // submit.
    setConfirmTried(tried, true)
    if (confirmCode(code).isEmpty()) return
    submission.run {
        // A throwaway state that confirmEmailSubmit fills. onDone reads it only after that call
        // returns, so a throw skips onDone and the screen's done stays null.
        val done = mutableStateOf("")
        confirmEmailSubmit(auth, account, code, done)
        onDone(confirmDone(done))
    }
}

/** The code field of the confirm-email screen; without an account the link is broken. */
@Composable
private fun ConfirmEmailForm(
    account: String,
    focus: FocusRequester,
    submit: () -> Unit,
    submission: Submission,
    code: MutableState<String>,
    tried: MutableState<Boolean>,
) {
    // The warning is drawn above the field, and the field still renders below it.
    if (account.isEmpty()) {
        Text(
            "This link is missing its account. Open the link in the email again.",
            color = LocalAppTheme.current.tokens.error,
        )
    }
    AccountField(
        "Code from your email",
        confirmCode(code),
        { setConfirmCode(code, it) },
        FieldKind.CODE,
        true,
        error = AccountChecks.required(confirmCode(code), "Enter the code from your email")
            .takeIf { confirmTried(tried) },
        focus = focus,
        onDone = submit,
    )
    // The fourth argument, account.isNotEmpty(), is false for a link without an account.
    SubmitButton("Confirm email address", "Checking…", submission.busy, account.isNotEmpty(), onClick = submit)
}

@Composable
private fun ConfirmEmailFooter() {
    FooterText("No code? Ask your administrator to send it again.")
}

/** Shown once the new address is confirmed. */
@Composable
private fun EmailChangedNote() {
    Text("Sign in with your new email address from now on.", color = LocalAppTheme.current.tokens.textSecondary)
}

@Composable
private fun ChangedContent(navigator: AccountNavigator) {
    FooterText("All done?")
    RouteLink("Sign in") { navigator.go(signInRoute()) }
}

/**
 * Confirms a new sign-up's email address with a code and offers a resend. After a successful
 * confirm, it shows a finished state linking to sign-in.
 */
@Composable
fun VerifyScreen(
    initialEmail: String,
    navigator: AccountNavigator,
) {
    val auth = koinInject<AuthApi>()
    // Because of rememberSaveable, the email, code and tried values survive activity recreation;
    // the initialEmail key resets email when that argument changes.
    var email by rememberSaveable(initialEmail) { mutableStateOf(initialEmail) }
    var code by rememberSaveable { mutableStateOf("") }
    var tried by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the finished state does not survive recreation and the form comes back.
    var settingUp by remember { mutableStateOf(false) }
    val submission = rememberSubmission()
    val focus = remember { FocusRequester() }

    // Once the code has been accepted, only the way on to sign-in is offered.
    if (settingUp) {
        AuthLayout(
            title = "Email confirmed",
            subtitle = "Your account is being set up.",
            footer = {
                FooterText("Already have the email?")
                RouteLink("Sign in") { navigator.go(signInRoute(email.trim())) }
            },
        ) {}
        return
    }

    // Keyed on initialEmail, not on email. The delegated email and code are read through their
    // states each time the lambda runs, so the lambda sees the current text without being rebuilt.
    val submit: () -> Unit = remember(initialEmail, submission, auth, navigator) {
        {
            tried = true
            if (email.isNotEmpty() && code.isNotEmpty()) {
                submission.run {
                    auth.verifyEmail(email.trim(), code.trim())
                    // Reached only when verifyEmail returns without throwing. settingUp switches
                    // this screen to the finished layout, and in the same step the navigator is
                    // asked to go to sign-in with the trimmed email.
                    settingUp = true
                    navigator.go(signInRoute(email.trim()))
                }
            }
        }
    }

    AuthLayout(
        title = "Confirm your email",
        subtitle = "Enter the code we sent you to finish setting up your account.",
        error = submission.error,
        notice = submission.notice,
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

        // Shows the required-code error only after a submit has set tried; onDone submits from the
        // keyboard.
        AccountField(
            "Verification code",
            code,
            { code = it },
            FieldKind.CODE,
            true,
            error = AccountChecks.required(code, "Enter the code from your email").takeIf { tried },
            focus = focus,
            onDone = submit,
        )

        SubmitButton(
            idle = "Confirm email",
            working = "Checking…",
            busy = submission.busy,
            onClick = submit,
        )

        SecondaryButton(
            text = "Send me another code",
            enabled = !submission.busy,
            onClick = {
                submission.run {
                    auth.resendCode(email.trim())
                    // Set only after resendCode returns, so a resend that throws leaves whatever
                    // notice was already there.
                    submission.notice = "A new code is on its way."
                }
            },
        )
    }
}

@Composable
fun ForgotPasswordScreen(
    navigator: AccountNavigator,
) {
    val auth = koinInject<AuthApi>()
    // Saveable, so the typed email and the tried flag survive activity recreation.
    var email by rememberSaveable { mutableStateOf("") }
    var tried by rememberSaveable { mutableStateOf(false) }
    val submission = rememberSubmission()
    val focus = remember { FocusRequester() }

    val submit: () -> Unit = remember(submission, auth, navigator) {
        {
            tried = true
            // An empty email only sets tried, which reveals the required error. The request and
            // the navigation run together inside submission.run.
            if (email.isNotEmpty()) {
                submission.run {
                    auth.forgotPassword(email.trim())
                    // Runs only after forgotPassword has returned, and passes the trimmed email to
                    // emailRoute with "reset".
                    navigator.go(emailRoute("reset", email.trim()))
                }
            }
        }
    }

    AuthLayout(
        title = "Reset your password",
        subtitle = "Enter your email and we will send you a code to choose a new password.",
        error = submission.error,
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
            focus = focus,
            onDone = submit,
        )

        SubmitButton(
            idle = "Send reset code",
            working = "Sending…",
            busy = submission.busy,
            onClick = submit,
        )
    }
}

// Lets a user set a password from an invite code.
@Composable
fun AcceptInviteScreen(initialEmail: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val legal = koinInject<LegalLibrary>()
    val submission = rememberSubmission()

    // Keyed on initialEmail, as on the reset screen; the other states start empty or false.
    val email = remember(initialEmail) { mutableStateOf(initialEmail) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    val tried = remember { mutableStateOf(false) }
    val codeFocus = remember { FocusRequester() }

    // Keyed on the email state object, so a changed initialEmail rebuilds the lambda around the
    // new state.
    val submit = remember(email, submission, legal, auth, navigator) {
        { acceptInviteSubmit(submission, tried, email, code, password, agreed, legal, auth, navigator) }
    }
    // Focuses the invite code field, which holds codeFocus.
    AutoFocus(codeFocus)

    AuthLayout(
        "Set your password",
        "Enter the invite code from your email along with the password you want to use.",
        submission.error,
        footer = { acceptInviteFooter(navigator) },
    ) {
        AccountField("Email address", acceptEmail(email), { onInviteEmailChange(email, it) }, FieldKind.EMAIL, true)
        AccountField(
            "Invite code", acceptCode(code), { onInviteCodeChange(code, it) },
            FieldKind.CODE,
            true,
            error = AccountChecks.required(acceptCode(code), "Enter the code from your email").takeIf { acceptTried(tried) },
            focus = codeFocus,
        )
        AccountField(
            "Choose a password", acceptPassword(password), { onInvitePasswordChange(password, it) },
            FieldKind.NEW_PASSWORD,
            true,
            error = AccountChecks.newPassword(acceptPassword(password)).takeIf { acceptTried(tried) },
            helper = "At least 10 characters.",
            onDone = submit,
        )
        // The positional arguments are the checked state, the change handler, the error shown
        // after a submit, and false for the founder flag, matching AccountChecks.agreed called
        // with false.
        TermsAgreement(
            acceptAgreed(agreed), { onInviteAgreedChange(agreed, it) },
            AccountChecks.agreed(acceptAgreed(agreed), false).takeIf { acceptTried(tried) },
            false,
            onLegal = navigator::openLegal,
        )
        SubmitButton("Activate account", "Activating your account…", submission.busy, onClick = submit)
    }
}

package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.theme.LocalAppTheme

// State accessors for the verify, forgot-password, reset, accept-invite and confirm-email
// screens, the label bodies of the submit and secondary buttons, and the sign-up submit action.

private fun verifyCode(code: MutableState<String>): String = code.value

/**
 * Writing a MutableState makes every composable that reads it recompose. The other setters in this
 * file work the same way.
 */
private fun setVerifyCode(code: MutableState<String>, value: String) {
    code.value = value
}

private fun verifyTried(tried: MutableState<Boolean>): Boolean = tried.value

/**
 * The "tried" flags start false, so no field shows an error before the first submit attempt.
 */
private fun setVerifyTried(tried: MutableState<Boolean>, value: Boolean) {
    tried.value = value
}

private fun verifySettingUp(settingUp: MutableState<String>): String = settingUp.value

private fun setVerifySettingUp(settingUp: MutableState<String>, value: String) {
    settingUp.value = value
}

/**
 * Shows the working text while busy and the idle text otherwise. The RowScope receiver limits use
 * to row content such as a button's.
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
 * Reads the colour from LocalAppTheme at composition, so a theme change recomposes the label.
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

/**
 * Runs every sign-up check and submits only when all of them pass. If countries is null, the
 * available count is taken as 0.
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
    // Set before validating, so the fields show their problems even when submission is then
    // blocked.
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
    // Each check gives null when it passes. Any non-null result stops submission, and the values
    // already entered stay in place.
    val invalid = problems.any { it != null }
    if (!invalid) {
        // Passes the state holders rather than their current values to submitSignUp.
        submission.run { submitSignUp(legal, auth, navigator, email, password, firstName, lastName, tenantName, tenantCode, chosen, timeZone) }
    }
}

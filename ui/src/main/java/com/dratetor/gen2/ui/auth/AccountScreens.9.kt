/*
 * Builds the sign-up form and holds its inputs in remembered state: names, email, password, tenant
 * name and code, chosen countries, time zone and terms agreement. On submit it checks the inputs
 * locally and, only if they pass, runs the sign-up call through the shared submission. The
 * submission's callback then sends the trimmed email and the legal context on to the verification
 * screen.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.platform.readerTimeZone
import com.dratetor.gen2.ui.platform.timeZoneIds
import java.util.concurrent.CancellationException
import org.koin.compose.koinInject

@Composable
public fun SignUpScreen(navigator: AccountNavigator) {
    // Only the loaded list and the injected collaborators are keys. The field values are read when
    // the lambda runs, so typing does not rebuild it.
    val onSubmit = remember(offered, submission, legal, api, navigator) {
        {
            // Set before the guard, so a refused submit still reveals every field error.
            triedSubmit.value = true
            // A check is treated as passed when it returns null. Password and tenant code go
            // through their AccountChecks rules, while email, tenant name and the two names are
            // only tested for being blank. For example, a password "abc" that newPassword rejects
            // stops the submit here.
            if (AccountChecks.newPassword(password.value) != null
                || email.value.isBlank()
                || tenantName.value.isBlank()
                || AccountChecks.tenantCode(tenantCode.value) != null
                || firstName.value.isBlank()
                || lastName.value.isBlank()
                || selected.value.isEmpty()
                || !acceptedTerms.value
            ) {
                // Nothing is sent. The messages made visible above explain why.
                null
            } else {
                // The lambda that navigates is given to beginSubmit, so beginSubmit decides
                // whether and when the screen moves on to verification.
                submission.run {
                    // Everything except the password is trimmed before sending. The password is
                    // sent exactly as typed.
                    beginSubmit(api.signUp(firstName.value.trim(), lastName.value.trim(), email.value.trim(), password.value, tenantName.value.trim(), tenantCode.value.trim(), selected.value, timeZone.value)) {
                        // Continue to email verification.
                        navigator.navigateVerify(email.value.trim(), legal.signUpContext(legal.currentSelection().codes, legal.currentAgreedRevisions(), timeZone.value))
                    }
                }
            }
            // Makes the lambda return Unit whichever branch ran.
            Unit
        }
    }
    // A submission error takes precedence, and the country-load error shows only when there is no
    // submission error.
    AuthLayout(
        title = "Create your account",
        subtitle = "We will email you a code to confirm the address before the account can be used.",
        error = submission.error ?: loadError.value,
        footer = {
            AuthSwitchRow(question = "Already have an account?", action = "Sign in", onClick = { navigator.toLogin() })
        },
    ) {
        // The combined name error is shown only under the first-name field.
        AuthField(
            label = "First name",
            value = firstName.value,
            onValueChange = { firstName.value = it },
            imeAction = ImeAction.Next,
            error = nameError,
        )
        // ImeAction.None on this field, the password and the tenant code means the keyboard's Next
        // step stops there.
        AuthField(
            label = "Last name",
            value = lastName.value,
            onValueChange = { lastName.value = it },
            imeAction = ImeAction.None,
        )
        AuthField(
            label = "Email",
            value = email.value,
            onValueChange = { email.value = it },
            keyboard = KeyboardType.Email,
            imeAction = ImeAction.Next,
            error = emailError,
        )
        AuthField(
            label = "Password",
            value = password.value,
            onValueChange = { password.value = it },
            secret = true,
            imeAction = ImeAction.None,
            error = passwordError,
        )
        AuthField(
            label = "Tenant name",
            value = tenantName.value,
            onValueChange = { tenantName.value = it },
            imeAction = ImeAction.Next,
            error = tenantNameError,
        )
        AuthField(
            label = "Tenant code",
            value = tenantCode.value,
            onValueChange = { tenantCode.value = it },
            imeAction = ImeAction.None,
            error = tenantCodeError,
        )
        // Before the countries load, offered is null, and orEmpty gives the picker an empty list.
        CountryPicker(
            all = offered.orEmpty(),
            selection = selected.value,
            onChange = { selected.value = it },
            error = countriesError,
        )
        // The time zone has no error slot because it always holds a value, starting from the
        // initial zone.
        TimeZonePicker(zones = timeZones, selection = timeZone.value, onChange = { timeZone.value = it })
        // The state object itself is passed, not its value.
        TermsCheckRow(agreed = acceptedTerms, submitted = triedSubmit.value, error = agreedError)
        // The button's busy state comes from the shared submission.
        AuthButton(label = "Create account", busy = submission.busy) { onSubmit() }
    }
}

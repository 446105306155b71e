package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The footer under the sign-up form, linking back to sign-in. */
@Composable
private fun signUpFooter(navigator: AccountNavigator) {
    FooterText("Already have an account?")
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
    // This field carries the single name error, so a problem with either name shows here.
    AccountField(
        "First name", firstName.value, { firstName.value = it },
        contentType = FieldKind.FIRST_NAME, error = nameError,
    )
    // There is no error slot here; name errors appear under the first-name field.
    AccountField(
        "Last name", lastName.value, { lastName.value = it },
        contentType = FieldKind.LAST_NAME,
    )
    AccountField(
        "Email address", email.value, { email.value = it },
        contentType = FieldKind.EMAIL, sensitive = true, error = emailError,
    )
    AccountField(
        "Password", password.value, { password.value = it },
        sensitive = true, contentType = FieldKind.NEW_PASSWORD,
        hint = "At least 10 characters.", error = passwordError,
    )
    AccountField(
        "Tenant name", tenantName.value, { tenantName.value = it },
        sensitive = true, error = tenantNameError,
    )
    AccountField(
        "Tenant code", tenantCode.value, { tenantCode.value = it },
        sensitive = true, error = tenantCodeError,
        hint = "What your team will use to identify your tenant. Choose something unique.",
    )

    // Shown in its loading state until the list arrives; left out only when no countries are offered.
    if (offered == null || offered.isNotEmpty()) {
        // While the list is still null, an empty list stands in and loading is true, so the picker
        // never sees null.
        CountryPicker(
            offered = offered ?: emptyList(), chosen = chosen.value,
            onChosenChange = { code -> chosen.value = code },
            loading = offered == null, error = countriesError,
            hint = "Where your business works. You can add or remove countries later.",
        )
    }

    // The chosen value is not checked against zones here; the caller supplies both.
    TimeZonePicker(
        value = timeZone.value, onValueChange = { code -> timeZone.value = code },
        zones = zones,
        hint = "What day your invoices and payments are dated. You can change it later.",
    )

    // Terms links are routed through the same navigator as the rest of the screen, so opening them
    // leaves the form's state in the caller's hands.
    TermsAgreement(
        agreed = agreed.value, onAgreedChange = { code -> agreed.value = code },
        error = agreedError, countLabel = true,
        onOpenTerms = navigator::go,
    )

    // submission.busy goes straight through, so the button's busy state follows the submission.
    SubmitButton("Create account", "Creating your account…", submission.busy, onClick = submit)
}

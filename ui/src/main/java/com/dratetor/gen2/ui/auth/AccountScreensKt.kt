/*
 * Turns an account route into the matching screen, builds the routes that lead there, and provides
 * the two full-width buttons those screens share. Each screen gets the route's email, account or
 * tenant parameter, read by name, plus the navigator. Routes from signInRoute and emailRoute come
 * back through AccountScreens, which picks the screen by name.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.nav.Route

// Routing entry point for the account screens; any unknown route name falls back to sign-in.
@Composable
fun AccountScreens(route: Route.Account, navigator: AccountNavigator) {
    // Names must match exactly, so "signin" is handled by the else branch.
    when (route.name) {
        "signup" -> SignUpScreen(navigator)
        "verify" -> VerifyScreen(route.param("email"), navigator)
        "forgot" -> ForgotPasswordScreen(navigator)
        "reset" -> ResetPasswordScreen(route.param("email"), navigator)
        "accept-invite" -> AcceptInviteScreen(route.param("email"), navigator)
        "confirm-email" -> ConfirmEmailScreen(route.param("account"), navigator)
        else -> SignInScreen(
            route.param("email"), route.param("tenant"),
            navigator,
        )
    }
}

fun signInRoute(email: String = "", tenant: String = ""): Route.Account =
    Route.Account(
        "signin",
        buildMap { if (email.isNotEmpty()) put("email", email); if (tenant.isNotEmpty()) put("tenant", tenant) },
    )

/**
 * Unlike signInRoute, the email is stored even when it is empty.
 */
internal fun emailRoute(name: String, email: String): Route.Account =
    Route.Account(name, mapOf("email" to email))

@Composable
fun SubmitButton(idle: String, working: String, busy: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // While busy is true the button stays disabled whatever enabled says, which blocks a repeat
    // tap during a submit.
    Button(onClick = onClick, enabled = enabled && !busy, modifier = Modifier.fillMaxWidth().height(48.dp)) {
        Text(if (busy) working else idle)
    }
}

@Composable
fun SecondaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Unlike SubmitButton, this button has no busy state and no fixed height.
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

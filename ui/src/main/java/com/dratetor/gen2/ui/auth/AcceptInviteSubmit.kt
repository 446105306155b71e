/*
 * Loads the legal terms first, so an invite is accepted only with a terms version in hand, then
 * navigates to sign-in.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.legal.LegalLibrary
import java.util.concurrent.CancellationException

/** Accept an invite, carrying the loaded legal version, then back to sign-in. */
internal suspend fun acceptInviteSubmit(
    legal: LegalLibrary,
    auth: AuthApi,
    navigator: AccountNavigator,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
) {
    val terms = try {
        legal.load()
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, so a cancelled coroutine stays
        // cancelled instead of becoming a server error.
        throw e
    } catch (e: Exception) {
        // Any other load failure becomes one ServerException, and acceptInvite is never called.
        throw ServerException("The Legal pages could not be loaded. Reload the page to try again.", 0)
    }
    // Email and code are trimmed, but the password is sent as typed.
    auth.acceptInvite(email.value.trim(), code.value.trim(), password.value, terms.version)
    navigator.go(signInRoute())
}

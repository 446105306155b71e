package com.dratetor.gen2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.AccountScreens
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.auth.rememberAccountNavigator
import com.dratetor.gen2.ui.auth.signInRoute
import com.dratetor.gen2.ui.legal.LegalPage
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.SystemBack
import com.dratetor.gen2.ui.theme.AppTheme
import com.dratetor.gen2.ui.update.AppUpdates
import com.dratetor.gen2.ui.update.UpdatePage
import org.koin.compose.koinInject

internal object `ComposableSingletons$AppKt` {
    /**
     * The UI root: picks the theme, the bottom bar and the screen from the session,
     * a required update and the current route.
     */
    @Suppress("LocalVariableName")
    internal var `lambda$-1670400613`: @Composable
    () -> Unit = @Composable {
        val sessions = koinInject<SessionStore>()
        val session by sessions.session.collectAsStateWithLifecycle()
        // Keyed on the store, so refresh runs once per injected instance rather than on every
        // recomposition.
        LaunchedEffect(sessions) { sessions.refresh() }

        val signedIn = session?.authenticated == true
        val accounts = rememberAccountNavigator()
        // Keyed on signedIn, so the route is reread on the first composition while signed out and
        // again after each sign-out, never while signed in.
        LaunchedEffect(signedIn) { if (!signedIn) accounts.reread() }
        val route = accounts.route
        val updates = koinInject<AppUpdates>()
        val update by updates.updates.collectAsStateWithLifecycle()
        // A required update and legal text keep a fixed theme; only a signed-in session
        // picks its own.
        val theme =
            when {
                update.required -> 3
                // A null session means the session is still loading. It gets theme 1, and signedIn
                // is false for it.
                session == null -> 1
                route is Route.Legal -> 3
                signedIn -> session?.theme
                else -> 3
            }
        AppTheme(theme) {
            val bar =
                when {
                    // Checked before the update, so while the session is still null the bar is
                    // BarAt.NOW even if an update is required. The theme checks the two in the
                    // opposite order.
                    session == null -> BarAt.NOW
                    update.required -> BarAt.TOP
                    route is Route.Legal -> BarAt.TOP
                    // Signed in, the bar shows only while the session is locked.
                    signedIn ->
                        if (session?.locked == true) BarAt.TOP else BarAt.NONE
                    else -> BarAt.TOP
                }
            Page(bar = bar) {
                // The system back goes to the router only while signed out and it has
                // somewhere to go.
                SystemBack(!signedIn && accounts.canGoBack) { accounts.back() }
                when {
                    // A required update is shown before anything else.
                    update.required -> UpdatePage(update, updates::recheck)
                    // Only a spinner shows while the session is null, unless a required update
                    // took the page first.
                    session == null ->
                        Box(
                            Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator() }
                    route is Route.Legal ->
                        LegalPage(
                            doc = route.doc,
                            onLegalLink = { accounts.go(Route.Legal(it)) },
                            onBack = accounts::back.takeIf { accounts.canGoBack },
                            action = when {
                                // The legal page offers an action button only when it was reached
                                // from the address bar.
                                !accounts.inAddressBar -> null
                                signedIn -> "Open TickTalk" to { accounts.go(Route.Home) }
                                else -> "Sign in" to { accounts.go(signInRoute()) }
                            },
                        )
                    // Any route outside the account flow falls back to sign-in.
                    !signedIn -> AccountScreens(route as? Route.Account ?: signInRoute(), accounts)
                    else -> SignedIn(session!!)
                }
            }
        }
    }
}

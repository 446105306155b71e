/*
 * Builds the app's root composable. It starts dependency injection, then reads the session and
 * required-update flows to choose a theme, the top loading bar and the page to show. A required
 * update outranks everything else. A session that has not loaded yet shows a spinner, legal pages
 * come next, signed-out users go to the account screens, and a signed-in session gets the shell,
 * covered by the lock page while it is locked. Every branch is drawn inside Page, which supplies
 * the themed surface and the bar.
 */
package com.dratetor.gen2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.AccountScreens
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.auth.rememberAccountNavigator
import com.dratetor.gen2.ui.auth.signInRoute
import com.dratetor.gen2.ui.common.LoadingBar
import com.dratetor.gen2.ui.components.screenComponents
import com.dratetor.gen2.ui.composite.LocalCompositeSlots
import com.dratetor.gen2.ui.di.appModules
import com.dratetor.gen2.ui.keys.LocalShortcutHost
import com.dratetor.gen2.ui.keys.ShortcutKeys
import com.dratetor.gen2.ui.keys.rememberShortcutHost
import com.dratetor.gen2.ui.legal.LegalPage
import com.dratetor.gen2.ui.lock.LockPage
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.SystemBack
import com.dratetor.gen2.ui.shell.Shell
import com.dratetor.gen2.ui.theme.AppTheme
import com.dratetor.gen2.ui.theme.PUBLIC_THEME_ID
import com.dratetor.gen2.ui.theme.ThemedPage
import com.dratetor.gen2.ui.update.AppUpdates
import com.dratetor.gen2.ui.update.UpdatePage
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.dsl.koinConfiguration

@Composable
fun App() {
    KoinApplication(configuration = koinConfiguration { modules(appModules()) }) {
        Root()
    }
}

/**
 * NONE hides the loading bar; TOP and NOW both show it, and only NOW passes true as LoadingBar's
 * second argument.
 */
private enum class BarAt { NONE, TOP, NOW }

/**
 * The UI root: picks the theme, the bottom bar and the screen from the session,
 * a required update and the current route.
 */
@Composable
private fun Root() {
        val sessions = koinInject<SessionStore>()
        val session by sessions.session.collectAsStateWithLifecycle()
        // Keyed on the store instance, so refresh runs once per store and not on every
        // recomposition.
        LaunchedEffect(sessions) { sessions.refresh() }

        val signedIn = session?.authenticated == true
        val accounts = rememberAccountNavigator()
        // While the session is still null, signedIn is false, so this also rereads the route on
        // first composition before any session has loaded.
        LaunchedEffect(signedIn) { if (!signedIn) accounts.reread() }
        val route = accounts.route
        val updates = koinInject<AppUpdates>()
        val update by updates.updates.collectAsStateWithLifecycle()
        // A required update and legal text keep a fixed theme; only a signed-in session
        // picks its own.
        val theme =
            when {
                update.required -> PUBLIC_THEME_ID
                // The first matching branch wins, so a required update with no session yet still
                // gets PUBLIC_THEME_ID; only a pending session without a required update reaches
                // this branch.
                session == null -> 1
                route is Route.Legal -> PUBLIC_THEME_ID
                signedIn -> session?.theme
                else -> PUBLIC_THEME_ID
            }
        AppTheme(theme) {
            val bar =
                when {
                    // Unlike the theme choice, a null session is checked before the update here,
                    // so a required update with no session yet still shows the NOW bar.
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
                    session == null ->
                        Box(
                            Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator() }
                    route is Route.Legal ->
                        LegalPage(
                            doc = route.doc,
                            onOpen = { accounts.go(Route.Legal(it)) },
                            onBack = accounts::back.takeIf { accounts.canGoBack },
                            leave = when {
                                // The leave action appears only when the navigator reports
                                // inAddressBar; its label and target then depend on whether the
                                // user is signed in.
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

/**
 * Themed full-size page with an optional loading bar pinned to the top.
 */
@Composable
private fun Page(bar: BarAt, content: @Composable () -> Unit) {
    // The content color is taken from the colorScheme of the AppTheme that wraps this page, so it
    // follows the theme chosen in Root.
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
        ThemedPage(Modifier.fillMaxSize()) {
            content()
            // The bar is drawn after the content, so it stacks above it at the top of the page.
            if (bar != BarAt.NONE) {
                LoadingBar(Modifier.align(Alignment.TopCenter), bar == BarAt.NOW)
            }
        }
    }
}

@Composable
private fun SignedIn(session: Session) {
    // Once the session has been unlocked the shell stays composed, even if it locks again.
    var shell by remember { mutableStateOf(!session.locked) }
    // The latch only moves from false to true, so a session that starts locked composes no Shell
    // until its first unlock.
    if (!session.locked) {
        shell = true
    }
    val shortcuts = rememberShortcutHost(koinInject<ShortcutKeys>())
    CompositionLocalProvider(
        LocalShortcutHost provides shortcuts,
        LocalCompositeSlots provides screenComponents,
    ) {
        Box(Modifier.fillMaxSize()) {
            if (shell) {
                Shell()
            }
            // The lock page is drawn after the shell in the same Box, so it covers it, and it
            // always uses the public theme whatever the session's theme.
            if (session.locked) {
                AppTheme(PUBLIC_THEME_ID) {
                    // The content color is provided again because the nested AppTheme replaces the
                    // colorScheme that the outer Page read.
                    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
                        LockPage(session)
                    }
                }
            }
        }
    }
}

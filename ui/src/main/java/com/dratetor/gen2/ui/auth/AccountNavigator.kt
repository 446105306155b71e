package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.nav.LaunchLinks
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.nav.Routes
import com.dratetor.gen2.ui.platform.AddressBar
import com.dratetor.gen2.ui.platform.addressBar
import com.dratetor.gen2.ui.platform.drawsAccountScreen
import com.dratetor.gen2.ui.platform.openWindow

/** Tracks the current account route: in the address bar when there is one,
 *  otherwise in an in-memory back stack. */
class AccountNavigator(private val bar: AddressBar?) {

    /**
     * Starts with one entry, and back() never pops the last, so stack.last() always has a value.
     */
    private val stack = mutableStateListOf(read())

    var route: Route by mutableStateOf(stack.last())
        private set

    /**
     * With an address bar, its own history handles going back, so the stack is not used.
     */
    val canGoBack: Boolean get() = bar == null && stack.size > 1

    /** Whether routes are kept in an address bar. */
    val inAddressBar: Boolean get() = bar != null

    /**
     * Steer to [target].
     *
     * A route this window does not draw is opened in the web client instead;
     * otherwise it is pushed to the address bar or onto the back stack.
     */
    fun go(target: Route) {
        val next = shown(target)
        when {
            // A route opened in the web client leaves route and stack unchanged.
            !drawsAccountScreen(next) ->
                openWindow(webClientUrl() + Routes.hash(next))
            bar != null -> {
                bar.push(Routes.hash(next))
                route = next
            }
            else -> {
                stack += next
                route = stack.last()
            }
        }
    }

    /** One step back, in the address bar's history or on the back stack. */
    fun back() {
        // route is not set here; with a bar it is updated by the onChange handler set up in
        // listen().
        if (bar != null) bar.back()
        else if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            route = stack.last()
        }
    }

    /**
     * Does nothing without a bar, where the back stack holds the route.
     */
    fun reread() {
        if (bar != null) route = read()
    }

    /** With an address bar the legal document opens in a new window;
     *  otherwise it is shown as a route here. */
    fun openLegal(doc: String?) {
        if (bar != null) openWindow(serverUrl("botl/") + Routes.hash(Route.Legal(doc)))
        else go(Route.Legal(doc))
    }

    fun listen(): () -> Unit {
        // With a bar, only bar changes are followed and launch links are not listened to.
        bar?.onChange { route = read() }?.let { return it }
        return LaunchLinks.listen { link -> go(shown(Routes.parse(link))) }
    }

    /**
     * Without a bar the start route comes from a launch link; none, or one that does not parse,
     * gives sign-in.
     */
    private fun read() = shown(
        (bar?.hash ?: LaunchLinks.take())?.let(Routes::parse) ?: Route.Account("signin"),
    )

    /** Only account and legal routes are shown here; anything else falls back
     *  to sign-in. */
    private fun shown(target: Route?): Route = when (target) {
        is Route.Account -> target
        is Route.Legal -> target
        else -> Route.Account("signin")
    }
}

@Composable
fun rememberAccountNavigator(): AccountNavigator {
    val nav = remember { AccountNavigator(addressBar()) }
    // Keyed on nav, so listening starts once and stops when leaving composition.
    DisposableEffect(nav) {
        val stop = nav.listen()
        onDispose { stop() }
    }
    return nav
}

package com.dratetor.gen2.ui.nav

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.dratetor.gen2.ui.guard.LeaveGuard
import com.dratetor.gen2.ui.platform.AddressBar

/**
 * App navigation over Compose Navigation, mirrored into the address bar's hash.
 *
 * [bar] is null where there is no address bar. [entries] records the address
 * history so [onAddressChange] can tell a move one step back or forward apart
 * from a new address; [position] is the current index in it.
 */
class Navigator(
    private val nav: NavHostController,
    private val bar: AddressBar?,
    private val guard: LeaveGuard,
    private val rowless: (String) -> Boolean = { false },
) {
    // Without a bar the list keeps this single entry at position 0, because push and replace
    // return before touching it.
    private val entries = mutableListOf(bar?.hash ?: "")
    private var position = 0

    /** Bring the app in line with the address bar's initial hash: open the route it names, or clear an account link. */
    fun start() {
        // Without a bar there is no initial address, so nothing happens.
        val hash = bar?.hash ?: return
        // An account link is rewritten to the home hash, and the screen stays where it is.
        when (val route = Routes.parse(hash)) {
            is Route.Home, is Route.Legal -> {}
            is Route.Account -> replace(Routes.hash(Route.Home))
            else -> show(route)
        }
    }

    fun open(route: Route) = guard.guard {
        show(route)
        push(Routes.hash(route))
    }

    /** Open a row on top of the current entry, so [back] returns to it. */
    fun openOver(route: Route.Row) = guard.guard {
        nav.navigate(RowRoute(route.entity, route.pid))
        push(Routes.hash(route))
    }

    /** Open a screen row on top of the current entry, so back returns to it. */
    fun openOver(route: Route.ScreenRow) = guard.guard {
        nav.navigate(ScreenRowRoute(route.name, route.pid, from = route.from, fromId = route.fromId))
        push(Routes.hash(route))
    }

    /** Replace the open row in place with [route], keeping what lies beneath it. */
    fun step(route: Route.Row) = guard.guard {
        // Does nothing unless the top entry is a row.
        val row = nav.currentBackStackEntry
            ?.takeIf { it.destination.hasRoute<RowRoute>() }
            ?.toRoute<RowRoute>() ?: return@guard
        // Popping the old row inclusively keeps the stack depth, so the address is replaced rather
        // than pushed.
        nav.navigate(RowRoute(route.entity, route.pid)) { popUpTo(RowRoute(row.entity, row.pid)) { inclusive = true } }
        replace(Routes.hash(route))
    }

    private val onGroupLanding get() =
        nav.currentBackStackEntry?.destination?.hasRoute<GroupRoute>() == true

    /** A menu entity: its own list top-level, or dropped on a group's landing so back returns there. */
    fun openFromMenu(entity: String) = guard.guard {
        nav.navigate(ListRoute(entity)) {
            // Home stays beneath the list. On a group landing, the landing stays beneath instead.
            if (!onGroupLanding) popUpTo(HomeRoute)
            launchSingleTop = true
        }
        push(Routes.hash(Route.List(entity)))
    }

    /** Swap the open screen row for [route] in place. */
    fun replaceRow(route: Route.ScreenRow, saved: Boolean = false) = guard.guard {
        val current = nav.currentBackStackEntry
            ?.takeIf { it.destination.hasRoute<ScreenRowRoute>() }
            ?.toRoute<ScreenRowRoute>() ?: return@guard
        // Pops to the current entry's full route, saved flag included, so that exact entry is
        // removed.
        nav.navigate(ScreenRowRoute(route.name, route.pid, saved, route.from, route.fromId)) { popUpTo(current) { inclusive = true } }
        replace(Routes.hash(route))
    }

    /** Open a screen: on top of a group landing, otherwise from the home root. */
    fun openScreen(name: String) = guard.guard {
        nav.navigate(ScreenRoute(name)) {
            if (!onGroupLanding) popUpTo(HomeRoute)
            launchSingleTop = true
        }
        push(Routes.hash(Route.Screen(name)))
    }

    /** A screen's row, opened like [openScreen]. */
    fun openScreenRow(name: String, pid: String) = guard.guard {
        nav.navigate(ScreenRowRoute(name, pid)) {
            if (!onGroupLanding) popUpTo(HomeRoute)
            launchSingleTop = true
        }
        push(Routes.hash(Route.ScreenRow(name, pid)))
    }

    /**
     * Replace the current screen layer with [route] in place (no backstack growth)
     * and write [route]'s hash. Routes other than screens and screen rows are ignored.
     */
    fun replaceScreen(route: Route) {
        val top = nav.currentBackStackEntry ?: return
        val dest: Any = when (route) {
            is Route.Screen -> ScreenRoute(route.name)
            is Route.ScreenRow -> ScreenRowRoute(route.name, route.pid, false, route.from, route.fromId)
            else -> return
        }
        // Pops whatever destination is on top, whatever its type.
        nav.navigate(dest) { popUpTo(top.destination.id) { inclusive = true } }
        replace(Routes.hash(route))
    }

    /**
     * Replace the whole stack with the landing for [group]: that group's landing
     * (non-null) or home (null). [then] runs after a granted leave but before the navigation.
     */
    fun openLanding(group: String?, then: () -> Unit = {}) = guard.guard {
        // Runs only after the guard grants the leave.
        then()
        // Home itself is kept; only what lies above it is removed.
        if (group == null) nav.popBackStack(HomeRoute, inclusive = false)
        else nav.navigate(GroupRoute(group)) { popUpTo(HomeRoute); launchSingleTop = true }
        push(Routes.hash(if (group == null) Route.Home else Route.Group(group)))
    }

    /** Collapse to the home landing and write its hash. */
    fun resetToLanding() {
        nav.popBackStack(HomeRoute, inclusive = false)
        replace(Routes.hash(Route.Home))
    }

    /** Go back one level and write the new top's hash. */
    fun back() = guard.guard {
        // Does nothing at the bottom of the stack.
        val below = nav.previousBackStackEntry ?: return@guard
        val hash = hashOf(below)
        // When the entry below matches the address one step back, let the address bar
        // go back and drive the screen; otherwise pop directly and rewrite the address.
        if (bar != null && position > 0 && entries[position - 1] == hash) {
            bar.back()
        } else {
            nav.popBackStack()
            replace(hash)
        }
    }

    /** Leave the app once the guard allows it: clear the address, then run [proceed]. */
    fun leave(proceed: () -> Unit) = guard.guard {
        // The address is cleared before proceed runs.
        replace("")
        proceed()
    }

    /**
     * Track an address change: a neighbouring entry moves [position], anything else
     * is appended as a new entry. If declined by the guard, the current address is written back.
     */
    fun onAddressChange(hash: String) {
        when {
            // The back neighbour is checked first, so with entries [a, b, a] at position 1 an
            // address of a moves to 0, not 2.
            position > 0 && entries[position - 1] == hash -> position--
            position + 1 < entries.size && entries[position + 1] == hash -> position++
            else -> {
                // A new address: drop any forward history, then append.
                while (entries.size > position + 1) entries.removeAt(entries.lastIndex)
                entries.add(hash)
                position++
            }
        }
        val route = Routes.parse(hash)
        val current = nav.currentBackStackEntry?.let(::hashOf)
        // Compared in the form Routes.hash gives, so an address this class wrote itself to match
        // the screen causes no navigation.
        if (current != null && current != Routes.hash(route)) {
            // If declined, position has already moved, so replace writes the still-shown address
            // into the entry the bar now points at.
            guard.guard({ replace(current) }) { show(route) }
        }
    }

    /** Take the screen to [route]'s level, reusing a live entry instead of growing the stack. */
    private fun show(route: Route) {
        // The destination-has-parent check skips the nav graph's own entry.
        val live = nav.currentBackStack.value.filter { it.destination.route != null && it.destination.parent != null }
        if (live.any { hashOf(it) == Routes.hash(route) }) {
            // Already on the stack: pop back down to it.
            when (route) {
                is Route.List -> nav.popBackStack(ListRoute(route.entity), inclusive = false)
                is Route.Row -> nav.popBackStack(RowRoute(route.entity, route.pid), inclusive = false)
                is Route.Group -> nav.popBackStack(GroupRoute(route.name), inclusive = false)
                is Route.Screen -> nav.popBackStack(ScreenRoute(route.name), inclusive = false)
                is Route.ScreenRow -> {
                    // Pops to the entry's own route so its saved flag matches, since that flag is
                    // not part of the hash.
                    val entry = nav.currentBackStack.value
                        .lastOrNull { hashOf(it) == Routes.hash(route) }
                    if (entry != null) nav.popBackStack(entry.toRoute<ScreenRowRoute>(), inclusive = false)
                }
                else -> nav.popBackStack(HomeRoute, inclusive = false)
            }
            return
        }
        when (route) {
            is Route.Home, is Route.Account, is Route.Legal -> nav.popBackStack(HomeRoute, inclusive = false)
            is Route.Group -> nav.navigate(GroupRoute(route.name)) {
                popUpTo(HomeRoute); launchSingleTop = true
            }
            is Route.Screen -> nav.navigate(ScreenRoute(route.name)) {
                popUpTo(HomeRoute); launchSingleTop = true
            }
            is Route.List -> nav.navigate(ListRoute(route.entity)) {
                popUpTo(HomeRoute); launchSingleTop = true
            }
            is Route.Row -> {
                // A row reuses the list beneath only when the top is that same entity's list.
                val onList = nav.currentBackStackEntry?.destination?.hasRoute<ListRoute>() == true &&
                    nav.currentBackStackEntry?.toRoute<ListRoute>()?.entity == route.entity
                // The list is laid under the row so back from the row lands on it.
                if (!onList) nav.navigate(ListRoute(route.entity)) { popUpTo(HomeRoute) }
                nav.navigate(RowRoute(route.entity, route.pid))
            }
            is Route.ScreenRow -> {
                // Rowless screens open their row as the top layer rather than over the screen.
                if (rowless(route.name)) {
                    nav.navigate(ScreenRowRoute(route.name, route.pid, false, route.from, route.fromId)) {
                        popUpTo(HomeRoute); launchSingleTop = true
                    }
                    return
                }
                val onScreen = nav.currentBackStackEntry?.destination?.hasRoute<ScreenRoute>() == true &&
                    nav.currentBackStackEntry?.toRoute<ScreenRoute>()?.name == route.name
                // The screen is laid under its row so back returns to the screen.
                if (!onScreen) nav.navigate(ScreenRoute(route.name)) { popUpTo(HomeRoute) }
                nav.navigate(ScreenRowRoute(route.name, route.pid, false, route.from, route.fromId))
            }
        }
    }

    /** Push [hash] as a new address-bar entry, dropping forward history; skipped without a bar or when the address is already current. */
    private fun push(hash: String) {
        val bar = bar ?: return
        // Re-pushing the current address would leave two equal neighbours, which onAddressChange
        // would then read as a step back.
        if (entries[position] == hash) return
        bar.push(hash)
        // Forward history past position is dropped before the new address is appended.
        while (entries.size > position + 1) entries.removeAt(entries.lastIndex)
        entries.add(hash)
        position++
    }

    private fun replace(hash: String) {
        val bar = bar ?: return
        bar.replace(hash)
        // Overwrites the current entry in place; position does not move.
        entries[position] = hash
    }

    companion object {
        /**
         * Any destination not matched below, home included, maps to the home hash.
         */
        fun hashOf(entry: NavBackStackEntry): String = when {
            entry.destination.hasRoute<GroupRoute>() -> Routes.hash(Route.Group(entry.toRoute<GroupRoute>().group))
            entry.destination.hasRoute<ScreenRoute>() -> Routes.hash(Route.Screen(entry.toRoute<ScreenRoute>().name))
            entry.destination.hasRoute<ScreenRowRoute>() ->
                entry.toRoute<ScreenRowRoute>().let { Routes.hash(Route.ScreenRow(it.name, it.pid, it.from, it.fromId)) }
            entry.destination.hasRoute<ListRoute>() -> Routes.hash(Route.List(entry.toRoute<ListRoute>().entity))
            entry.destination.hasRoute<RowRoute>() -> entry.toRoute<RowRoute>().let { Routes.hash(Route.Row(it.entity, it.pid)) }
            else -> Routes.hash(Route.Home)
        }
    }
}

package com.dratetor.gen2.ui.shell

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.menu.MenuSelection
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.menu.ScreenKind
import com.dratetor.gen2.ui.messages.describeScreen
import com.dratetor.gen2.ui.nav.GroupRoute
import com.dratetor.gen2.ui.nav.ListRoute
import com.dratetor.gen2.ui.nav.RowRoute
import com.dratetor.gen2.ui.nav.ScreenRoute
import com.dratetor.gen2.ui.nav.ScreenRowRoute

/**
 * The selection an [entry] points at: the composite screen (with its row id)
 * or the entity table its route names. Other routes select nothing.
 */
private fun selectionOf(entry: NavBackStackEntry?): MenuSelection = when {
    entry == null -> MenuSelection()
    entry.destination.hasRoute<ScreenRoute>() -> MenuSelection(entry.toRoute<ScreenRoute>().name)
    entry.destination.hasRoute<ScreenRowRoute>() -> entry.toRoute<ScreenRowRoute>().let { sr ->
        MenuSelection(sr.name, pid = sr.pid)
    }
    entry.destination.hasRoute<ListRoute>() -> MenuSelection(entity = entry.toRoute<ListRoute>().entity)
    // The row pid is not carried, unlike a composite row, so any row of a table selects the table
    // itself.
    entry.destination.hasRoute<RowRoute>() -> MenuSelection(entity = entry.toRoute<RowRoute>().entity)
    else -> MenuSelection()
}

/**
 * A readable description of what a navigation entry shows: the composite
 * screen or entity table it targets and whether it is a list, a row or a new
 * row, or the landing page with its group.
 */
private fun describeEntry(
    entry: NavBackStackEntry?,
    offered: OfferedMenu,
    registry: EntityRegistry,
    composites: CompositeRegistry,
    own: String?,
): String {
    // Falls back to the raw name, so a screen the menu dropped still gets a description.
    fun composite(name: String): String =
        offered.composites.firstOrNull { it.name == name }?.label ?: name

    // Falls back to the raw entity name when the registry has no such table.
    fun table(name: String): String = registry.find(name)?.label ?: name

    return when {
        entry == null -> "No screen"
        entry.destination.hasRoute<ScreenRoute>() -> {
            val name = entry.toRoute<ScreenRoute>().name
            // A singular composite with an own row shows that row instead of a list.
            val singular = composites.find(name)?.singular == true &&
                    own != null
            // Null when the menu no longer offers the screen; the kind check then fails and the
            // title falls through.
            val screen = offered.composites.firstOrNull { it.name == name }
            describeScreen(
                label = composite(name),
                referenceName = name,
                singular = false,
                title = when {
                    // Scout is checked first, so a scout screen reads "new scout" even when a
                    // singular composite has an own row.
                    screen?.kind == ScreenKind.SCOUT -> "new scout"
                    singular -> "row $own"
                    else -> "list"
                },
            )
        }
        entry.destination.hasRoute<ScreenRowRoute>() -> entry.toRoute<ScreenRowRoute>().let { sr ->
            val screen = offered.composites.firstOrNull { it.name == sr.name }
            describeScreen(
                label = composite(sr.name),
                referenceName = sr.name,
                singular = false,
                title = when {
                    // Scout is checked before the pid, so a scout row never reads "row"; without a
                    // pid it is "new scout".
                    screen?.kind == ScreenKind.SCOUT ->
                        sr.pid?.let { "scout $it" } ?: "new scout"
                    sr.pid != null -> "row ${sr.pid}"
                    // Both the source route and its row id are needed; either one alone falls
                    // through to "new row".
                    sr.from != null && sr.fromId != null ->
                        "new row, from ${sr.from} row ${sr.fromId}"
                    else -> "new row"
                },
            )
        }
        entry.destination.hasRoute<ListRoute>() -> entry.toRoute<ListRoute>().entity.let { entity ->
            describeScreen(
                label = table(entity),
                referenceName = entity,
                singular = true,
                title = "list",
            )
        }
        entry.destination.hasRoute<RowRoute>() -> entry.toRoute<RowRoute>().let { row ->
            describeScreen(
                label = table(row.entity),
                referenceName = row.entity,
                singular = true,
                title = row.pid?.let { "row $it" } ?: "new row",
            )
        }
        // The landing pages, with the group when the route names one.
        entry.destination.hasRoute<GroupRoute>() ->
            "Landing page · ${entry.toRoute<GroupRoute>().group}"
        else -> "Landing page"
    }
}

/**
 * True when the entry points at a screen or table the menu still offers.
 * Entries that select neither always pass.
 */
private fun isOffered(entry: NavBackStackEntry?, offered: OfferedMenu): Boolean {
    // A null entry or a landing page gives an empty selection, which always passes.
    val sel = selectionOf(entry)
    return when {
        sel.screen != null -> offered.offersScreen(sel.screen)
        sel.entity != null -> offered.offersTable(sel.entity)
        else -> true
    }
}

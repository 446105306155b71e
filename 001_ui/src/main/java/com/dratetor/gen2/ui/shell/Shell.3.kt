package com.dratetor.gen2.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.dratetor.gen2.ui.composite.CompositeFormScreen
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.composite.CompositeSource
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.crud.CrudListScreen
import com.dratetor.gen2.ui.crud.CrudRowScreen
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.RowKey
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.nav.ListRoute
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.nav.RowRoute
import com.dratetor.gen2.ui.nav.ScreenRowRoute
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.scout.ScoutScreen
import kotlinx.serialization.json.JsonObject

/**
 * Shows the composite form, or the scout, for a screen route. It renders nothing when the screen
 * isn't offered.
 */
@Composable
private fun AnimatedContentScope.compositeScreen(
    composites: CompositeRegistry,
    scouts: ScoutRepository,
    scoutScreen: MenuScreen?,
    scoutHost: ScoutHost,
    registry: EntityRegistry,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<ScreenRowRoute>()
    // A composite the menu doesn't offer, or one marked singular, leaves spec null, so nothing
    // renders unless the scout branch below applies.
    val spec = composites.find(route.name)?.takeIf { offered.value.offersScreen(it.name) && !it.singular }
    // The scout check runs before the spec check, so the scout screen still shows when no
    // composite matches its name.
    val ui = scouts.spec
    // The menu's scout screen shows the scout instead of a composite form.
    if (scoutScreen?.name == route.name && ui != null) {
        ScoutScreen(ui, route.pid, scoutHost)
        return
    }
    // Without a pid the form only opens when the composite allows creating.
    if (spec == null || (route.pid == null && !spec.create)) return
    val rootSpec = registry.find(spec.root)
    val pid = route.pid
    val saved = route.saved
    // Remembered so recomposition hands the form the same lambda instead of a new one each time.
    val backTo = remember(navigator) { { navigator.back() } }
    // Keyed on route, so a new route gets a save handler bound to its own pid and origin.
    val onSaved = remember(route, navigator, spec) {
        { written: JsonObject -> openCompositeRoute(route, navigator, spec, written) }
    }
    val onFound = remember(navigator, spec) {
        { pid: String -> openCompositePid(navigator, spec, pid) }
    }
    // The route's origin, only when it carries both parts.
    val seed = if (route.from != null && route.fromId != null) {
        CompositeSource(route.from, route.fromId)
    } else {
        null
    }
    CompositeFormScreen(spec, rootSpec, pid, saved, onSaved, backTo, onFound, seed)
}

/** Open an entity's detail view for the given pid. */
private fun openEntityRow(navigator: Navigator, spec: EntitySpec, pid: String) =
    navigator.open(Route.Row(spec.name, pid))

/** Lists the rows of an offered entity. */
@Composable
private fun AnimatedContentScope.listScreen(
    registry: EntityRegistry,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<ListRoute>()
    // An unknown or unoffered entity renders nothing.
    val spec = registry.find(route.entity)?.takeIf { offered.value.offersTable(it.name) } ?: return
    val openRow = remember(navigator, spec) {
        { pid: String -> openEntityRow(navigator, spec, pid) }
    }
    // A null pid opens the row view empty, for adding a new row.
    val addNew = remember(navigator, spec) { { navigator.open(Route.Row(spec.name, null)) } }
    CrudListScreen(spec = spec, onOpenRow = openRow, onAddNew = addNew)
}

/** Step to an entity's detail view for the given pid. */
private fun stepEntityRow(navigator: Navigator, spec: EntitySpec, pid: String) =
    navigator.step(Route.Row(spec.name, pid))

/**
 * Shows one row of an offered entity; related rows open through step rather than open.
 */
@Composable
private fun AnimatedContentScope.rowScreen(
    registry: EntityRegistry,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<RowRoute>()
    val spec = registry.find(route.entity)?.takeIf { offered.value.offersTable(it.name) } ?: return
    val key = RowKey(route.pid)
    val backTo = remember(navigator) { { navigator.back() } }
    val openRow = remember(navigator, spec) {
        { pid: String -> stepEntityRow(navigator, spec, pid) }
    }
    CrudRowScreen(spec = spec, rowKey = key, onBack = backTo, onOpenRow = openRow)
}

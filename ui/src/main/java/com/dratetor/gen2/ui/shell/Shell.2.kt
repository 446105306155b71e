/*
 * Composes the app's top-level UI from a ShellViewModel, whose session and offered-menu flows it
 * collects as Compose state, and it starts session resolution on first composition. Until a
 * session exists it shows a centered progress indicator. After that a NavHost routes between the
 * landing page, group pages, whole screens and single screen rows. A screen's kind on the offered
 * menu picks a specialised screen, and otherwise the composite and entity registries pick a form
 * or list. Callbacks handed to screens either move through the shared Navigator or launch
 * viewModel.submit in the composition's coroutine scope.
 */
package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.dratetor.gen2.ui.assistant.AssistantScreen
import com.dratetor.gen2.ui.composite.CompositeFormScreen
import com.dratetor.gen2.ui.composite.CompositeListScreen
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.dashboards.DashboardScreen
import com.dratetor.gen2.ui.daybook.DayBookScreen
import com.dratetor.gen2.ui.generated.dashboardSpecs
import com.dratetor.gen2.ui.generated.dayBookSpecs
import com.dratetor.gen2.ui.generated.sphereSpec
import com.dratetor.gen2.ui.menu.ScreenKind
import com.dratetor.gen2.ui.nav.GroupRoute
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.nav.ScreenRoute
import com.dratetor.gen2.ui.nav.ScreenRowRoute
import com.dratetor.gen2.ui.scout.ScoutScreen
import com.dratetor.gen2.ui.sphere.SphereScreen
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun Shell(
    apiClient: ApiClient,
    sessionStore: SessionStore,
    localStore: LocalStore = InMemoryLocalStore(),
    exitToSelector: () -> Unit = {},
    transport: DocumentTransport = KtorDocumentTransport(),
) {
    // Remembered without keys, so the view model is built once per Shell composition; later
    // changes to apiClient, stores or transport are not passed into it.
    val viewModel = remember { ShellViewModel(apiClient, sessionStore, localStore, transport) }
    val session by viewModel.session.collectAsState()
    val offered by viewModel.offered.collectAsState()
    val offline by viewModel.offline.collectAsState()
    val syncState by viewModel.syncState.collectAsState()
    val composites = remember { CompositeRegistry(compositeSpecs) }
    val registry = remember { EntityRegistry(entitySpecs) }
    val scouts = remember { generatedScouts }
    // Keyed on viewModel, so the scout host is rebuilt only if a different view model instance is
    // supplied.
    val scoutHostRemembered = remember(viewModel) { scoutHost(viewModel) }
    val navigator = remember { Navigator() }
    val sphereHostRemembered = remember(viewModel) { sphereHost(viewModel) }
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once when Shell enters composition, not again on recomposition.
    LaunchedEffect(Unit) { viewModel.resolveSession() }

    when (session) {
        // The nav graph is not built while session is null, so no route can render before
        // resolveSession has produced a session.
        null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else -> NavHost(navController = navigator.controller, startDestination = Route.Landing) {
            composable<Route.Landing> {
                // The root landing page passes a null group, while GroupRoute below passes the
                // group from its route.
                LandingPage(offered, null, navigator)
            }
            composable<GroupRoute> { entry ->
                LandingPage(offered, entry.toRoute<GroupRoute>().group, navigator)
            }
            composable<ScreenRoute> { entry ->
                val name = entry.toRoute<ScreenRoute>().name
                // A screen name that is not on the offered menu yields null here, and the first
                // branch then renders nothing.
                val screen = offered.composites.firstOrNull { it.name == name }
                val spec = composites.find(name)
                val root = spec?.let { registry.find(it.root) }
                val scoutSpec = scouts.spec
                val sphereSpec = sphereSpec
                // Branch order matters: the specialised kinds are tried first, and each needs its
                // spec. A DASHBOARD screen with no dashboardSpecs entry falls through to the
                // composite checks. If those find a singular spec the screen is a form. Otherwise
                // it is a list whose rows open ScreenRow(name, pid), and whose create action opens
                // ScreenRow(name, null).
                when {
                    screen == null -> Unit // not on the offered menu: nothing to show
                    screen.kind == ScreenKind.SCOUT && scoutSpec != null ->
                        ScoutScreen(scoutSpec, null, scoutHostRemembered)
                    screen.kind == ScreenKind.DASHBOARD && dashboardSpecs[name] != null ->
                        DashboardScreen(dashboardSpecs.getValue(name))
                    // Opening a day book entry uses openOver with a ScreenRow built from the
                    // sub-screen name and key, rather than open as the list screen does.
                    screen.kind == ScreenKind.DAYBOOK && dayBookSpecs[name] != null ->
                        DayBookScreen(
                            spec = dayBookSpecs.getValue(name),
                            menuAction = remember(offered) { offered::menuActionFor },
                            onOpen = remember(navigator) { { sub: String, key: String ->
                                navigator.openOver(Route.ScreenRow(sub, key))
                            } },
                        )
                    screen.kind == ScreenKind.SPHERE && sphereSpec != null ->
                        SphereScreen(sphereSpec, sphereHostRemembered)
                    screen.kind == ScreenKind.ASSISTANT ->
                        // The assistant's topics come from the menu in hand.
                        AssistantScreen(com.dratetor.gen2.ui.assistant.assistantTopics(offered))
                    // Reached when the composite spec is unknown or its root entity is not
                    // registered in EntityRegistry.
                    spec == null || root == null -> NotHereYet(screen)
                    // A singular composite is edited in place: no rootPid is passed, the submitted
                    // document is ignored in favour of viewModel.submit, and text callbacks do
                    // nothing.
                    spec.singular -> CompositeFormScreen(
                        spec = spec,
                        root = root,
                        contextParentPid = session?.pid,
                        showRequest = false,
                        onSubmit = remember(scope, viewModel) { { _ ->
                            scope.launch { viewModel.submit() }
                            // The explicit Unit makes the lambda yield Unit instead of the Job
                            // returned by launch.
                            Unit
                        } },
                        menuAction = null,
                        onText = remember { { _ -> Unit } },
                    )
                    else -> CompositeListScreen(
                        spec = spec,
                        root = root,
                        onOpen = remember(navigator, name) {
                            { pid -> navigator.open(Route.ScreenRow(name, pid)) }
                        },
                        onCreate = remember(navigator, name) {
                            { navigator.open(Route.ScreenRow(name, null)) }
                        },
                    )
                }
            }
            composable<ScreenRowRoute> { entry ->
                val row = entry.toRoute<ScreenRowRoute>()
                // Row routes resolve spec and root the same way as screen routes, but they skip
                // the kind check and always use a form when both resolve.
                val spec = composites.find(row.name)
                val root = spec?.let { registry.find(it.root) }
                when {
                    // The menu lookup may be null here if the row names a screen that is not
                    // offered, and it is passed to NotHereYet as is.
                    spec == null || root == null -> NotHereYet(offered.composites.firstOrNull { it.name == row.name })
                    // For a singular spec the row form submits through the view model and gets a
                    // menu action built without inherited params.
                    spec.singular -> CompositeFormScreen(
                        spec = spec,
                        root = root,
                        rootPid = row.pid,
                        contextParentPid = session?.pid,
                        onSubmit = remember(viewModel) { { _ ->
                            scope.launch { viewModel.submit() }
                            Unit
                        } },
                        onText = remember { { _ -> Unit } },
                        menuAction = remember(viewModel, offered) { { menuAction(viewModel, offered) } },
                    )
                    else -> CompositeFormScreen(
                        spec = spec,
                        root = root,
                        rootPid = row.pid,
                        contextParentPid = session?.pid,
                        onSubmit = remember(navigator, spec, row) { { doc: JsonObject? ->
                            // Once a new row is saved, the form turns into an edit of that
                            // row, so a second save does not create it again.
                            val pid = (doc?.get("pid") as? JsonPrimitive)?.content
                            // Example: on a new row (row.pid null), a response of {"pid":"42"}
                            // replaces the route with ScreenRow(spec.name, "42"). A null document
                            // or a non-primitive pid leaves the route unchanged, and so does any
                            // save on a row that already has a pid.
                            if (row.pid == null && pid != null) {
                                navigator.replaceRow(
                                    to = Route.ScreenRow(spec.name, pid),
                                    keepActionRow = true,
                                )
                            }
                        } },
                        onText = remember(navigator, spec) { { pid: String ->
                            navigator.replaceRow(Route.ScreenRow(spec.name, pid))
                        } },
                        menuAction = remember(viewModel, offered, row.inherit.key) { {
                            // The row's inherited params go to the menu action, and keying on
                            // inherit.key rebuilds the lambda when that key changes.
                            menuAction(viewModel, offered, params = row.inherit.params)
                        } },
                    )
                }
            }
        }
    }
}

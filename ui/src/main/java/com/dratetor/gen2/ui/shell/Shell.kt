package com.dratetor.gen2.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.dratetor.gen2.ui.assistant.AssistantScreen
import com.dratetor.gen2.ui.assistant.assistantTopics
import com.dratetor.gen2.ui.auth.ConnectedAppsDialog
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.auth.SignInSecurityDialog
import com.dratetor.gen2.ui.common.LoadingBar
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.composite.CompositeFormScreen
import com.dratetor.gen2.ui.composite.CompositeHost
import com.dratetor.gen2.ui.composite.CompositeListScreen
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.composite.CompositeSource
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.LocalCompositeHost
import com.dratetor.gen2.ui.crud.CrudHost
import com.dratetor.gen2.ui.crud.CrudListScreen
import com.dratetor.gen2.ui.crud.CrudRowScreen
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.LocalCrudHost
import com.dratetor.gen2.ui.crud.RowKey
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.dashboards.DashboardScreen
import com.dratetor.gen2.ui.data.DataAccess
import com.dratetor.gen2.ui.data.HistoryReader
import com.dratetor.gen2.ui.data.LocalDataAccess
import com.dratetor.gen2.ui.daybook.DayBookScreen
import com.dratetor.gen2.ui.document.DocumentViewerHost
import com.dratetor.gen2.ui.generated.dashboardSpecs
import com.dratetor.gen2.ui.generated.dayBookSpecs
import com.dratetor.gen2.ui.generated.menuSpec
import com.dratetor.gen2.ui.generated.sphereSpec
import com.dratetor.gen2.ui.guard.LeaveGuard
import com.dratetor.gen2.ui.guard.LeaveGuardDialog
import com.dratetor.gen2.ui.guard.LocalLeaveGuard
import com.dratetor.gen2.ui.keys.LocalShortcutHost
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.menu.Landing
import com.dratetor.gen2.ui.menu.LandingItem
import com.dratetor.gen2.ui.menu.MenuDrawer
import com.dratetor.gen2.ui.menu.MenuEntry
import com.dratetor.gen2.ui.menu.MenuPreferences
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSelection
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.menu.ScreenKind
import com.dratetor.gen2.ui.messages.FeedbackContext
import com.dratetor.gen2.ui.messages.LocalShownErrors
import com.dratetor.gen2.ui.messages.MessagesDialog
import com.dratetor.gen2.ui.messages.MessagesStart
import com.dratetor.gen2.ui.messages.ShownErrors
import com.dratetor.gen2.ui.messages.describeScreen
import com.dratetor.gen2.ui.nav.GroupRoute
import com.dratetor.gen2.ui.nav.HomeRoute
import com.dratetor.gen2.ui.nav.ListRoute
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.nav.RowRoute
import com.dratetor.gen2.ui.nav.ScreenRoute
import com.dratetor.gen2.ui.nav.ScreenRowRoute
import com.dratetor.gen2.ui.platform.AddressBar
import com.dratetor.gen2.ui.platform.SystemBack
import com.dratetor.gen2.ui.platform.addressBar
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.platform.readerTimeZone
import com.dratetor.gen2.ui.scout.SavedScout
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.scout.ScoutScreen
import com.dratetor.gen2.ui.sphere.SphereHost
import com.dratetor.gen2.ui.sphere.SphereScreen
import com.dratetor.gen2.ui.theme.LocalAppTheme
import com.dratetor.gen2.ui.theme.LocalWindowDensity
import com.dratetor.gen2.ui.theme.ThemeChrome
import com.dratetor.gen2.ui.theme.compactDensity
import com.dratetor.gen2.ui.update.AppUpdates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Windows narrower than this count as phones. */
private val PhoneWidth = 600.dp
private val DrawerWidth = 260.dp
private const val STOCK_COUNT_SCREEN = "StockCount"

/**
 * The app's top-level composable: builds the navigation, drawer, menu, account
 * and host state, provides them as composition locals and shows the shell content.
 */
@Composable
fun Shell(viewModel: ShellViewModel = koinViewModel()) {
    val session by viewModel.session.collectAsStateWithLifecycle()
    val offered by viewModel.offered.collectAsStateWithLifecycle()
    val unread by viewModel.unread.collectAsStateWithLifecycle()
    val stockTake by viewModel.stockTake.collectAsStateWithLifecycle()
    val update by koinInject<AppUpdates>().updates.collectAsStateWithLifecycle()
    val registry: EntityRegistry = koinInject()
    val composites: CompositeRegistry = koinInject()
    val navController = rememberNavController()
    val entry by navController.currentBackStackEntryAsState()
    // The same values as States, for the helpers and the frame that read them when they run.
    val sessionState = rememberUpdatedState(session)
    val offeredState = rememberUpdatedState(offered)
    val entryState = rememberUpdatedState(entry)
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val guard = remember { LeaveGuard() }
    val notices = remember { Notices() }
    val shownErrors = remember { ShownErrors() }
    val shortcuts = LocalShortcutHost.current
    val bar = remember { addressBar() }
    // The saved scouts feed the Scout screen's menu entries.
    val scouts: ScoutRepository = koinInject()
    val savedScouts by scouts.mine.collectAsStateWithLifecycle()
    // A new navigator is made only when the nav controller changes.
    val navigator = remember(navController) {
        Navigator(navController, bar, guard, ::isScoutScreen)
    }
    // The address bar is pointed at the current navigator and cleared on dispose, so it never
    // calls a navigator that has left composition.
    DisposableEffect(navigator) {
        observeBar(bar, navigator)
    }
    // Started once for each navigator.
    LaunchedEffect(navigator) { navigator.start() }

    // Tell the shortcut host about each new back-stack entry.
    val entryId = entry?.id
    // Runs once per back-stack entry id, including the null id before the first entry; nothing
    // happens when no shortcut host is provided.
    LaunchedEffect(entryId) { shortcuts?.newScreen() }

    // Menu collapse and open sections start from the stored preferences.
    val collapsed = remember { mutableStateOf(MenuPreferences.collapsed()) }
    val openState = remember { mutableStateOf(MenuPreferences.openSections()) }
    var openSections by openState
    // Every change is saved at once, so the stored sections always match the menu.
    val setOpen: (List<String>) -> Unit = {
        openSections = it
        MenuPreferences.setOpenSections(it)
    }

    // Each saved scout becomes a menu entry under the Scout screen.
    val scoutScreen = offered.composites.firstOrNull { it.kind == ScreenKind.SCOUT }
    val pid = session?.pid
    val tenantCode = session?.tenantCode
    val scoutName = scoutScreen?.name
    // Refresh the saved scouts when the user, tenant or Scout screen changes.
    LaunchedEffect(pid, tenantCode, scoutName) { if (scoutScreen != null) scouts.refreshMine() }
    // With no Scout screen the menu gets no extra entries.
    val menuEntries = scoutScreen?.let { screen ->
        mapOf(screen.name to savedScouts.map { MenuEntry(it.pid, it.name) })
    } ?: emptyMap()

    // The current selection is derived from the route.
    val selection = selectionOf(entry)
    // Falls back to the first tab when the route names no screen or its screen belongs to no
    // offered tab.
    val viewTab = selection.screen?.let { offered.tabOfScreen(it) } ?: offered.firstTab
    // Re-keyed on the route's tab, so a tab the user picked lasts only until navigation lands on a
    // screen from another tab.
    val tabState = remember(viewTab) { mutableStateOf(viewTab) }
    val tab by tabState
    val shownTab = offered.shownTab(tab)
    // Leave the current screen when the menu no longer offers it.
    val stillOffered = isOffered(entry, offered)
    // Keyed on the entry id too, so the check runs again for every new back-stack entry, not only
    // when the offered flag flips.
    LaunchedEffect(stillOffered, entry?.id) { if (!stillOffered) navigator.resetToLanding() }
    // Closing runs in its own coroutine, so navigation starts without waiting for the drawer
    // animation.
    val closeDrawer: () -> Unit = { scope.launch { drawer.close() } }
    val openScreen: (MenuScreen) -> Unit = { openScreenFromDrawer(closeDrawer, navigator, it) }
    val openTable: (String) -> Unit = { openTableFromDrawer(closeDrawer, navigator, it) }
    // The open menu sections are cleared through the landing callback, and the cleared list is
    // also saved.
    val goHome: () -> Unit = { closeDrawer(); navigator.openLanding(null) { setOpen(emptyList()) } }

    val securityState = remember { mutableStateOf(false) }
    var security by securityState
    val connectedAppsState = remember { mutableStateOf(false) }
    var connectedApps by connectedAppsState
    // Which tab the Messages screen opens at; null while it is closed.
    val messagesState = remember { mutableStateOf<Pair<MessagesStart, FeedbackContext?>?>(null) }
    var messages by messagesState
    val showInbox: () -> Unit = { messages = MessagesStart.INBOX to null }

    // Feedback is only offered with the FEEDBACK checkpoint.
    val feedback = session?.checkpoints?.contains("FEEDBACK") == true
    val onFeedback: (() -> Unit)? = if (feedback) {
        {
            // The context is gathered when feedback is opened, from the entry and errors of that
            // moment.
            openFeedback(registry, composites, shownErrors, entryState, offeredState, sessionState, messagesState)
        }
    } else null
    val onSecurity: () -> Unit = { security = true }
    val onConnectedApps: () -> Unit = { connectedApps = true }
    val available = update.available
    // An update is only announced when it can be downloaded.
    val downloadable = if (update.download != null) available else null
    val onDownload: () -> Unit = { update.download?.let { openWindow(it) } }
    val lock = viewModel::lock
    // Sign-out goes through the navigator's leave check, then drops the saved
    // scouts and ends the session.
    val onSignOut: () -> Unit = { navigator.leave { scouts.forget(); viewModel.signOut() } }

    // Arguments are positional, so their order must match the parameters of AccountActions.
    val account = AccountActions(showInbox, onFeedback, onSecurity, onConnectedApps, downloadable, onDownload, lock, onSignOut)

    // Session is a key because the checkpoint set below is read only when the host is built; a new
    // session rebuilds the host with its checkpoints.
    val crudHost = remember(navigator, offered, session) {
        // With no session no checkpoints are held, so every checkpoint test fails.
        val held = (session?.checkpoints ?: emptyList()).toSet()
        CrudHost(
            { entity: String -> isTableOffered(offeredState, entity) },
            { entity: String, pid: String -> openRowOver(navigator, entity, pid) },
            { spec: EntitySpec -> canWrite(held, offeredState, sessionState, spec) },
        )
    }
    // The composite host does not depend on the session, only on what is offered.
    val compositeHost = remember(navigator, offered) {
        CompositeHost(
            { name: String -> isCompositeOffered(composites, offeredState, name) },
            { name: String, source: CompositeSource -> openCompositeFrom(navigator, name, source) },
            { name: String, pid: String -> openCompositeRow(navigator, name, pid) },
        )
    }

    val formFor = { table: String -> formOver(offeredState, composites, table) }

    // Built again on every recomposition, so it always sees the current session and Scout screen.
    val scoutHost = ScoutHost(
        session?.checkpoints ?: emptyList(),
        offered.composites.map { it.name },
        session?.expertMode == true,
        "${session?.pid.orEmpty()}@${session?.tenantCode.orEmpty()}",
        readerTimeZone(),
        { table: String, id: String -> openRowOrForm(formFor, navigator, table, id) },
        { table: String -> canOpenRow(formFor, offeredState, table) },
        { scoutPid: String -> openScout(scoutScreen, navigator, scoutPid) },
        { scoutScreen?.let { navigator.replaceScreen(Route.Screen(it.name)) } },
    )

    // The Sphere screen reuses the Scout's row opening.
    val sphereHost = SphereHost(
        session?.checkpoints ?: emptyList(),
        offered.composites.map { it.name },
        offered.tables.map { it.name },
        session?.tenantCode.orEmpty(),
        session?.pid.orEmpty(),
        scoutHost.openRow,
        scoutHost.canOpenRow,
    )

    // History counts as kept only when the history reader has a spec.
    val historyKept = koinInject<HistoryReader>().spec != null
    // Rebuilt when the session or history availability changes, so checkpoint tests use the
    // current session's checkpoints.
    val access = remember(session, historyKept) {
        val held = (session?.checkpoints ?: emptyList()).toSet()
        DataAccess({ checkpoint: String -> checkpoint in held }, historyKept)
    }

    // The window's own density stays available next to the compact one.
    val window = LocalDensity.current
    // True only from 600dp up; a 599dp window passes false. The window's own density is read
    // above, before this one replaces it for the content.
    val density = compactDensity(windowWidth() >= PhoneWidth)
    CompositionLocalProvider(
        LocalDensity provides density,
        LocalWindowDensity provides window,
        LocalDataAccess provides access,
        LocalLeaveGuard provides guard,
        LocalNotices provides notices,
        LocalShortcutHost provides shortcuts,
        LocalCrudHost provides crudHost,
        LocalCompositeHost provides compositeHost,
        LocalShownErrors provides shownErrors,
    ) {
        ShellRoot(
            guard = guard, viewModel = viewModel, notices = notices,
            shownTab = shownTab, tab = tabState, setOpen = setOpen,
            selection = selection, openScreen = openScreen, openTable = openTable,
            menuEntries = menuEntries, closeDrawer = closeDrawer, navigator = navigator,
            offered = offeredState, open = openState, navController = navController,
            composites = composites, registry = registry,
            scouts = scouts, scoutHost = scoutHost, sphereHost = sphereHost,
            session = sessionState, scope = scope, scoutScreen = scoutScreen, entry = entryState,
            drawer = drawer, goHome = goHome, account = account, collapsed = collapsed,
            stockTake = rememberUpdatedState(stockTake), unread = rememberUpdatedState(unread),
            security = securityState, connectedApps = connectedAppsState, messages = messagesState,
        )
    }
}

/**
 * The group's landing page, and an explanation instead of one when the account has no screens
 * at all in the tenant.
 */
@Composable
private fun LandingPage(
    offered: OfferedMenu,
    group: String?,
    navigator: Navigator,
) {
    // When the account has no screens at all, only the explanation is shown, so Landing is never
    // composed for an empty menu.
    if (offered.nothing) {
        // This lets typography and colorScheme resolve against the current theme.
        with(MaterialTheme) {
            Column(
                modifier = Modifier.padding(24.dp).widthIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(text = "No screens yet", style = typography.headlineSmall)
                Text(
                    text = "Your account has not been given any screens in this tenant. " +
                        "A master user of the tenant can grant them to you.",
                    color = colorScheme.onSurfaceVariant,
                )
            }
        }
        // Returning here keeps the explanation from being followed by the Landing below.
        return
    }

    // Items are opened by their grantId rather than their label, and choosing another group goes
    // back through the navigator's landing route.
    Landing(
        groups = offered.landingGroups(),
        group = group,
        onGroup = navigator::openLanding,
        onItem = { item -> openLandingItem(navigator, item) },
    )
}

/**
 * A screen that is offered but not available here yet: its name, and a note that it is not
 * available.
 */
@Composable
private fun NotHereYet(screen: MenuScreen) {
    with(MaterialTheme) {
        Column(
            modifier = Modifier.padding(24.dp).widthIn(max = 640.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = screen.menuLabel, style = typography.headlineSmall)
            Text("This screen is not available here yet.")
        }
    }
}

// Чтение и запись состояний оболочки.
private fun entryOf(entryState: State<NavBackStackEntry?>): NavBackStackEntry? = entryState.value

private fun offeredOf(offeredState: State<OfferedMenu>): OfferedMenu = offeredState.value

private fun sessionOf(sessionState: State<Session?>): Session? = sessionState.value

private fun stockTakeOf(stockTakeState: State<StockTakeProgress?>): StockTakeProgress? = stockTakeState.value

private fun unreadCount(unreadState: State<Int>): Int = unreadState.value

private fun savedScoutsOf(savedScoutsState: State<List<SavedScout>>): List<SavedScout> = savedScoutsState.value

private fun isCollapsed(collapsedState: MutableState<Boolean>): Boolean = collapsedState.value

private fun setCollapsed(collapsedState: MutableState<Boolean>, collapsed: Boolean) {
    collapsedState.value = collapsed
}

private fun openOf(openState: MutableState<List<String>>): List<String> = openState.value

private fun setOpen(openState: MutableState<List<String>>, open: List<String>) {
    openState.value = open
}

private fun tabOf(tabState: MutableState<String?>): String? = tabState.value

private fun setTab(tabState: MutableState<String?>, tab: String) {
    tabState.value = tab
}

private fun securityOf(securityState: MutableState<Boolean>): Boolean = securityState.value

private fun setSecurity(securityState: MutableState<Boolean>, security: Boolean) {
    securityState.value = security
}

private fun connectedAppsOf(connectedAppsState: MutableState<Boolean>): Boolean = connectedAppsState.value

private fun setConnectedApps(connectedAppsState: MutableState<Boolean>, connectedApps: Boolean) {
    connectedAppsState.value = connectedApps
}

private fun messagesOf(
    messagesState: MutableState<Pair<MessagesStart, FeedbackContext?>?>,
): Pair<MessagesStart, FeedbackContext?>? = messagesState.value

private fun setMessages(
    messagesState: MutableState<Pair<MessagesStart, FeedbackContext?>?>,
    messages: Pair<MessagesStart, FeedbackContext?>?,
) {
    messagesState.value = messages
}

/**
 * Returns null when no offered composite has this name.
 */
private fun describeComposite(offered: OfferedMenu, name: String): String? = offered.composites.find { it.name == name }?.menuLabel

private fun describeTable(registry: EntityRegistry, name: String): String? = registry.find(name)?.label

/**
 * Checks the full generated menu spec, not the offered menu.
 */
private fun isScoutScreen(name: String): Boolean = menuSpec.screens.any { it.name == name && it.kind == ScreenKind.SCOUT }

/** Подписывает навигатор на смену адресной строки; подписка снимается при уходе эффекта. */
private fun DisposableEffectScope.observeBar(bar: AddressBar?, navigator: Navigator): DisposableEffectResult {
    // With no address bar, nothing is subscribed and removal stays null, so disposal does nothing.
    val removal = bar?.onChange(navigator::onAddressChange)
    // Disposal detaches the listener; otherwise the navigator would keep receiving address changes
    // after the effect leaves.
    return onDispose { removal?.invoke() }
}

/** Запоминает раскрытые разделы меню и в состоянии, и в настройках. */
private fun updateOpenSections(openState: MutableState<List<String>>, next: List<String>) {
    // The in-memory state and the stored preference get the same list, so the drawer reopens with
    // the same sections.
    setOpen(openState, next)
    MenuPreferences.setOpenSections(next)
}

private fun openScreenFromDrawer(closeDrawer: () -> Unit, navigator: Navigator, screen: MenuScreen) {
    // The drawer is closed before navigating, as in the other drawer actions here.
    closeDrawer()
    navigator.openScreen(screen.name)
}

private fun openTableFromDrawer(closeDrawer: () -> Unit, navigator: Navigator, entity: String) {
    closeDrawer()
    navigator.openFromMenu(entity)
}

/** Открывает обратную связь с описанием текущего экрана и показанными ошибками. */
private fun openFeedback(
    registry: EntityRegistry,
    composites: CompositeRegistry,
    shownErrors: ShownErrors,
    entryState: State<NavBackStackEntry?>,
    offeredState: State<OfferedMenu>,
    sessionState: State<Session?>,
    messagesState: MutableState<Pair<MessagesStart, FeedbackContext?>?>,
) {
    setMessages(
        messagesState,
        MessagesStart.FEEDBACK to FeedbackContext(
            describeEntry(
                entryOf(entryState),
                offeredOf(offeredState),
                registry,
                composites,
                sessionOf(sessionState)?.pid,
            ),
            shownErrors.lines(),
        ),
    )
}

private fun isTableOffered(offeredState: State<OfferedMenu>, entity: String): Boolean =
    offeredOf(offeredState).offersTable(entity)

private fun openRowOver(navigator: Navigator, entity: String, pid: String) {
    navigator.openOver(Route.Row(entity, pid))
}

/** Таблица предложена и её можно править: мастер-сессия или код записи среди выданных. */
private fun canWrite(
    held: Set<String>,
    offeredState: State<OfferedMenu>,
    sessionState: State<Session?>,
    spec: EntitySpec,
): Boolean {
    // The write rights are checked only when the table is offered, so an unoffered table is never
    // writable.
    if (offeredOf(offeredState).offersTable(spec.name)) {
        // A master session bypasses the write code. A null session is not master, so only the held
        // codes decide.
        if (sessionOf(sessionState)?.master == true || held.contains(spec.writeCode)) {
            return true
        }
    }
    return false
}

/** Экран-сводка предложен и не единичный. */
private fun isCompositeOffered(composites: CompositeRegistry, offeredState: State<OfferedMenu>, name: String): Boolean {
    if (offeredOf(offeredState).offersScreen(name)) {
        // A composite missing from the registry gives null here, which counts as not offered, the
        // same as a singular one.
        if (composites.find(name)?.singular == false) {
            return true
        }
    }
    return false
}

private fun openCompositeFrom(navigator: Navigator, name: String, from: CompositeSource) {
    // The row key is null here; the target is identified by the source composite and its id.
    navigator.openOver(Route.ScreenRow(name, null, from.composite, from.id))
}

private fun openCompositeRow(navigator: Navigator, name: String, pid: String) {
    navigator.openOver(Route.ScreenRow(name, pid))
}

// Экран-форма из предложенного меню, корнем которой служит таблица entity; null — такой нет.
private fun formOver(offeredState: State<OfferedMenu>, composites: CompositeRegistry, entity: String): String? =
    offeredOf(offeredState).composites.firstOrNull { screen ->
        composites.find(screen.name)?.let { it.root == entity && !it.singular } == true
    }?.name

private fun openRowOrForm(formOver: (String) -> String?, navigator: Navigator, entity: String, pid: String) {
    // A matching form takes precedence over the bare row of the table.
    val form = formOver(entity)
    if (form != null) {
        navigator.openOver(Route.ScreenRow(form, pid))
    } else {
        navigator.openOver(Route.Row(entity, pid))
    }
}

private fun canOpenRow(formOver: (String) -> String?, offeredState: State<OfferedMenu>, entity: String): Boolean =
    formOver(entity) != null || offeredOf(offeredState).offersTable(entity)

private fun openScout(scoutScreen: MenuScreen?, navigator: Navigator, pid: String) {
    scoutScreen?.let {
        // This replaces the current screen instead of stacking over it. A null scout screen makes
        // the call a no-op.
        navigator.replaceScreen(Route.ScreenRow(it.name, pid))
    }
}

private fun holds(held: Set<String>, code: String): Boolean = code in held

@Composable
private fun ShellDrawer(
    shownTab: String?,
    tabState: MutableState<String?>,
    onOpenChange: (List<String>) -> Unit,
    selection: MenuSelection,
    openScreen: (MenuScreen) -> Unit,
    openTable: (String) -> Unit,
    menuEntries: Map<String, List<MenuEntry>>,
    closeDrawer: () -> Unit,
    navigator: Navigator,
    offeredState: State<OfferedMenu>,
    openState: MutableState<List<String>>,
    modifier: Modifier,
) {
    MenuDrawer(
        offeredOf(offeredState),
        shownTab,
        { tab: String -> setTab(tabState, tab) },
        openOf(openState),
        onOpenChange,
        selection,
        openScreen,
        { spec: EntitySpec -> openTable(spec.name) },
        modifier,
        menuEntries,
        { screen: MenuScreen, menuEntry: MenuEntry ->
            closeDrawer()
            // The menu entry's key becomes the row key of the opened screen.
            navigator.openScreenRow(screen.name, menuEntry.key)
        },
    )
}

// The shell's navigation host: one destination per route type, plus system-back handling.
@Composable
private fun ShellNavHost(
    navController: NavHostController,
    viewModel: ShellViewModel,
    offered: State<OfferedMenu>,
    navigator: Navigator,
    composites: CompositeRegistry,
    registry: EntityRegistry,
    scouts: ScoutRepository,
    scoutHost: ScoutHost,
    sphereHost: SphereHost,
    session: State<*>,
    scope: CoroutineScope,
    scoutScreen: MenuScreen?,
    entry: State<*>,
) {
    // HomeRoute is the root entry. From there previousBackStackEntry is null, so system back is
    // not intercepted.
    NavHost(
        navController = navController,
        startDestination = HomeRoute,
        modifier = Modifier.fillMaxSize(),
    ) {
        // Each route type maps to exactly one destination, and each destination receives its own
        // back stack entry.
        composable<HomeRoute> { backStackEntry ->
            LandingPage(offered.value, null, navigator)
        }
        composable<GroupRoute> { backStackEntry ->
            LandingPage(offered.value, backStackEntry.toRoute<GroupRoute>().group, navigator)
        }
        composable<ScreenRoute> { backStackEntry ->
            ScreenDestination(
                composites, scouts, scoutHost, navigator, sphereHost, viewModel, scope,
                offered, registry, session, backStackEntry,
            )
        }
        composable<ScreenRowRoute> { backStackEntry ->
            compositeScreen(
                composites, scouts, scoutScreen, scoutHost, registry, navigator, offered, backStackEntry,
            )
        }
        composable<ListRoute> { backStackEntry ->
            listScreen(registry, navigator, offered, backStackEntry)
        }
        composable<RowRoute> { backStackEntry ->
            rowScreen(registry, navigator, offered, backStackEntry)
        }
    }

    // System back is only intercepted when there is an entry to go back to.
    SystemBack(entry.value != null && navController.previousBackStackEntry != null) {
        // Back goes through Navigator instead of popping navController directly, so the
        // Navigator's own back handling applies to system back too.
        navigator.back()
    }
}

// The drawer sheet: 0.85x the available width at most, capped to the drawer width.
@Composable
private fun ShellDrawerSheet(
    chrome: ThemeChrome,
    width: Dp,
    menu: @Composable (Modifier) -> Unit,
) {
    // The modifier order matters. The 8dp padding is applied first, and widthIn comes before
    // width, so the 0.85 cap bounds the fixed DrawerWidth. For example, with 360dp available the
    // sheet is at most 306dp, even if DrawerWidth is larger.
    ModalDrawerSheet(
        modifier = Modifier
            .padding(start = 8.dp, top = 8.dp, bottom = 8.dp)
            .widthIn(max = width * 0.85f)
            .width(DrawerWidth),
        drawerShape = RoundedCornerShape((LocalAppTheme.current.tokens.radius * 2).dp),
        drawerContainerColor = chrome.drawer,
    ) {
        // The menu is given fillMaxHeight so it spans the full height of the sheet.
        menu(Modifier.fillMaxHeight())
    }
}

@Composable
private fun ShellDrawerBody(screen: @Composable () -> Unit) {
    screen()
}

// Shell content under the keyboard shortcut layer, followed by the leave guard and the
// security, connected-apps and messages dialogs.
@Composable
private fun ShellRoot(
    guard: LeaveGuard,
    viewModel: ShellViewModel,
    notices: Notices,
    shownTab: String?,
    tab: MutableState<String?>,
    setOpen: (List<String>) -> Unit,
    selection: MenuSelection,
    openScreen: (MenuScreen) -> Unit,
    openTable: (String) -> Unit,
    menuEntries: Map<String, List<MenuEntry>>,
    closeDrawer: () -> Unit,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    open: MutableState<List<String>>,
    navController: NavHostController,
    composites: CompositeRegistry,
    registry: EntityRegistry,
    scouts: ScoutRepository,
    scoutHost: ScoutHost,
    sphereHost: SphereHost,
    session: State<Session?>,
    scope: CoroutineScope,
    scoutScreen: MenuScreen?,
    entry: State<*>,
    drawer: DrawerState,
    goHome: () -> Unit,
    account: AccountActions,
    collapsed: MutableState<Boolean>,
    stockTake: State<StockTakeProgress?>,
    unread: State<Int>,
    security: MutableState<Boolean>,
    connectedApps: MutableState<Boolean>,
    messages: MutableState<Pair<MessagesStart, FeedbackContext?>?>,
) {
    // Only the shell frame sits inside the shortcut layer; the guard and the dialogs below are
    // composed outside it.
    ShortcutLayer(Modifier.fillMaxSize()) {
        // Arguments are positional and must follow ShellFrame's parameter order, where viewModel
        // comes after navController rather than second as here. Many neighbours share a type
        // (MutableState, State<*>, () -> Unit), so a swap would still compile.
        ShellFrame(
            notices, shownTab, tab, setOpen, selection, openScreen, openTable, menuEntries, closeDrawer,
            navigator, offered, open, navController, viewModel, composites, registry, scouts, scoutHost,
            sphereHost, session, scope, scoutScreen, entry, drawer, goHome, account, collapsed, stockTake,
            unread,
        )
    }
    LeaveGuardDialog(guard)
    // Dismissing only resets the flag; updateSecurity is passed on as the dialog's second
    // callback.
    if (security.value) {
        SignInSecurityDialog({ security.value = false }, viewModel::updateSecurity)
    }
    if (connectedApps.value) {
        ConnectedAppsDialog { connectedApps.value = false }
    }
    // A null pair means no messages dialog; otherwise it opens with that start and feedback
    // context.
    messages.value?.let { (start, context) ->
        MessagesDialog(
            start,
            context,
            (session.value?.checkpoints ?: emptyList()).toSet(),
            {
                // Clearing the pair removes the dialog on the next recomposition. The unread count
                // is refreshed on close as well as through the dialog's own refresh callback.
                messages.value = null
                viewModel.refreshUnread()
            },
            viewModel::refreshUnread,
        )
    }
}

@Composable
private fun ShellFrame(
    notices: Notices,
    shownTab: String?,
    tab: MutableState<String?>,
    setOpen: (List<String>) -> Unit,
    selection: MenuSelection,
    openScreen: (MenuScreen) -> Unit,
    openTable: (String) -> Unit,
    menuEntries: Map<String, List<MenuEntry>>,
    closeDrawer: () -> Unit,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    open: MutableState<List<String>>,
    navController: NavHostController,
    viewModel: ShellViewModel,
    composites: CompositeRegistry,
    registry: EntityRegistry,
    scouts: ScoutRepository,
    scoutHost: ScoutHost,
    sphereHost: SphereHost,
    session: State<Session?>,
    scope: CoroutineScope,
    scoutScreen: MenuScreen?,
    entry: State<*>,
    drawer: DrawerState,
    goHome: () -> Unit,
    account: AccountActions,
    collapsed: MutableState<Boolean>,
    stockTake: State<StockTakeProgress?>,
    unread: State<Int>,
) {
    // The frame fills the screen so that ShellBody is composed within full-size constraints.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Same positional rule as above: this list must match ShellBody's parameter order.
        shellContent(
            notices, shownTab, tab, setOpen, selection, openScreen, openTable, menuEntries, closeDrawer,
            navigator, offered, open, navController, viewModel, composites, registry, scouts, scoutHost,
            sphereHost, session, scope, scoutScreen, entry, drawer, goHome, account, collapsed, stockTake,
            unread, this,
        )
    }
}

// Opens the screen or table behind a landing-page item.
private fun openLandingItem(navigator: Navigator, item: LandingItem) {
    // Screens open by screen name; tables go through the menu path by spec name.
    when (item) {
        is LandingItem.Screen -> navigator.openScreen(item.screen.name)
        is LandingItem.Table -> navigator.openFromMenu(item.spec.name)
    }
}

/**
 * The selection an [entry] points at: the composite screen (with its row id)
 * or the entity table its route names. Other routes select nothing.
 */
private fun selectionOf(entry: NavBackStackEntry?): MenuSelection = when {
    entry == null -> MenuSelection()
    entry.destination.hasRoute<ScreenRoute>() -> MenuSelection(entry.toRoute<ScreenRoute>().name)
    entry.destination.hasRoute<ScreenRowRoute>() -> entry.toRoute<ScreenRowRoute>().let { sr ->
        MenuSelection(sr.name, entry = sr.pid)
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
        offered.composites.firstOrNull { it.name == name }?.menuLabel ?: name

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

/** [describeScreen] under the names this file gives its parameters. */
private fun describeScreen(label: String?, referenceName: String, singular: Boolean, title: String): String =
    com.dratetor.gen2.ui.messages.describeScreen(label, referenceName, singular, title)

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
    val scoutSpec = scouts.spec
    // The menu's scout screen shows the scout instead of a composite form.
    if (scoutScreen?.name == route.name && scoutSpec != null) {
        ScoutScreen(scoutSpec, route.pid, scoutHost)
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

/** After a save, a new row's form turns into that row's form in place, marked as just saved. */
private fun openCompositeRoute(route: ScreenRowRoute, navigator: Navigator, spec: CompositeSpec, written: JsonObject) {
    // Only a create moves the route; an edit stays where it is.
    val pid = (written["pid"] as? JsonPrimitive)?.content
    if (route.pid == null && pid != null) navigator.replaceRow(Route.ScreenRow(spec.name, pid), saved = true)
}

/** A row found from the form (a step or a search) replaces the open one. */
private fun openCompositePid(navigator: Navigator, spec: CompositeSpec, pid: String) {
    navigator.replaceRow(Route.ScreenRow(spec.name, pid))
}

/**
 * A menu screen by its kind: the scout, a dashboard, a day book, the sphere or the assistant;
 * otherwise its composite, as a form when singular and as a list else. A screen the menu does not
 * offer shows nothing.
 */
@Composable
private fun ScreenDestination(
    composites: CompositeRegistry,
    scouts: ScoutRepository,
    scoutHost: ScoutHost,
    navigator: Navigator,
    sphereHost: SphereHost,
    viewModel: ShellViewModel,
    scope: CoroutineScope,
    offered: State<OfferedMenu>,
    registry: EntityRegistry,
    session: State<*>,
    entry: NavBackStackEntry,
) {
    val name = entry.toRoute<ScreenRoute>().name
    val screen = offered.value.composites.firstOrNull { it.name == name } ?: return
    val spec = composites.find(name)
    val root = spec?.let { registry.find(it.root) }
    val scoutSpec = scouts.spec
    val sphere = sphereSpec
    // A kind whose spec is absent falls through to the composite, then to NotHereYet.
    when {
        screen.kind == ScreenKind.SCOUT && scoutSpec != null -> ScoutScreen(scoutSpec, null, scoutHost)
        screen.kind == ScreenKind.DASHBOARD && dashboardSpecs[name] != null ->
            DashboardScreen(dashboardSpecs.getValue(name))
        screen.kind == ScreenKind.DAYBOOK && dayBookSpecs[name] != null ->
            DayBookScreen(dayBookSpecs.getValue(name), offered.value::offersScreen) { sub, pid ->
                navigator.openOver(Route.ScreenRow(sub, pid))
            }
        screen.kind == ScreenKind.SPHERE && sphere != null -> SphereScreen(sphere, sphereHost)
        screen.kind == ScreenKind.ASSISTANT -> AssistantScreen(assistantTopics(offered.value))
        spec == null || root == null -> NotHereYet(screen)
        // A singular composite is the signed-in account's own row.
        spec.singular -> CompositeFormScreen(spec, root, (session.value as? Session)?.pid, false, {}, null, {})
        else -> CompositeListScreen(
            spec,
            root,
            onOpen = { pid -> navigator.openOver(Route.ScreenRow(name, pid)) },
            onNew = { navigator.openOver(Route.ScreenRow(name, null)) },
        )
    }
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
    CrudListScreen(spec = spec, onOpen = openRow, onNew = addNew)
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

// ── The single page: app bar on top, menu + screen beside/under it ─────────────────────────────
// This part carries the left menu and the app bar over the one page; the body it places on the
// right ([screenContent]) is built once and placed by the layout the width picks.

@Composable
private fun shellContent(
    notices: Notices,
    shownTab: String?, tabState: MutableState<String?>, setOpen: (List<String>) -> Unit,
    selection: MenuSelection, openScreen: (MenuScreen) -> Unit, openTable: (String) -> Unit,
    menuEntries: Map<String, List<MenuEntry>>, closeDrawer: () -> Unit,
    navigator: Navigator, offeredState: State<OfferedMenu>,
    openState: MutableState<List<String>>,
    navController: NavHostController, viewModel: ShellViewModel,
    composites: CompositeRegistry, registry: EntityRegistry,
    scouts: ScoutRepository, scoutHost: ScoutHost, sphereHost: SphereHost,
    // The live session, handed to the route bodies.
    sessionState: State<Session?>,
    // The Shell's own scope, for the drawer toggle and the route bodies.
    scope: CoroutineScope,
    scoutScreen: MenuScreen?,
    entryState: State<Any?>,
    drawer: DrawerState,
    goHome: () -> Unit,
    // The signed-in account and its actions, shown in the app bar — see [AccountActions].
    account: AccountActions,
    collapsedState: MutableState<Boolean>,
    // The stock-take progress shown in the app bar — see [StockTakeProgress].
    stockTakeState: State<StockTakeProgress?>,
    // The unread count shown in the app bar.
    unreadState: State<Int>,
    boxWithConstraints: BoxWithConstraintsScope,
) {
    // Strict comparison: a width exactly equal to PhoneWidth gets the desktop layout.
    val phone = boxWithConstraints.maxWidth < PhoneWidth
    val width = boxWithConstraints.maxWidth
    // The chrome re-skins the side menu underneath whichever theme is active.
    val chrome = LocalAppTheme.current.chrome
    // The menu body on its own. The phone shows it in a drawer; the desktop docks it beside the
    // content — either way it is the *same* body, so the app bar never moves.
    val menuBody: @Composable (Modifier) -> Unit = { contentModifier ->
        ShellDrawer(
            shownTab, tabState, setOpen, selection, openScreen, openTable, menuEntries,
            closeDrawer, navigator, offeredState, openState, contentModifier,
        )
    }
    // The routed screen, built once here and placed on whichever side the layout needs.
    val content: @Composable () -> Unit = {
        ShellNavHost(
            navController, viewModel, offeredState, navigator, composites, registry,
            scouts, scoutHost, sphereHost, sessionState, scope, scoutScreen, entryState,
        )
    }

    Column(Modifier.fillMaxSize()) {
        val session = sessionOf(sessionState)
        // Which way the menu reads in the active layout: open or not as a drawer on the phone,
        // expanded or collapsed as a rail on the desktop. One toggle serves both, picking by width.
        val menuOpen = if (phone) drawer.isOpen else !isCollapsed(collapsedState)
        // Keyed on the layout as well as the scope and drawer, so the toggle is rebuilt when the
        // width crosses PhoneWidth and then acts on the drawer or the rail to match. The collapsed
        // flag is read at tap time, so it need not be a key.
        val onMenu: () -> Unit = remember(phone, scope, drawer) {
            {
                // Opening and closing the drawer are suspending animations, so they run in the
                // Shell's scope, and whether to open or close is decided from the drawer's state
                // at the moment of the tap.
                if (phone) scope.launch { if (drawer.isOpen) drawer.close() else drawer.open() }
                else {
                    // Flip the state first, then persist the value read back, so the saved
                    // preference always matches the rail being shown.
                    setCollapsed(collapsedState, !isCollapsed(collapsedState))
                    MenuPreferences.setCollapsed(isCollapsed(collapsedState))
                }
            }
        }
        // Jump to the live stock count on a tap of the scan indicator; null when the menu does not
        // offer the stock count screen.
        val stockOpen = stockTakeOf(stockTakeState)
        // The callback is remembered per navigator, so the app bar gets a stable lambda across
        // recompositions.
        val onStock: (() -> Unit)? = if (offeredOf(offeredState).offersScreen(STOCK_COUNT_SCREEN))
            remember(navigator) { { navigator.openScreen("StockCount") } }
        else null

        // The app bar spans the full content width above whichever side body shows.
        AppBar(
            session = session,
            phone = phone,
            menuShown = menuOpen,
            onBurger = onMenu,
            onHome = goHome,
            stockTake = stockOpen,
            onCountSheet = onStock,
            unread = unreadCount(unreadState),
            account = account,
        )

        // `ModalNavigationDrawer` takes its menu (`drawerContent`) and its page (its trailing
        // content lambda) as the lambdas below.
        Box(Modifier.fillMaxSize()) {
            if (phone) {
                // Gestures are enabled only while the drawer is open, so a swipe can close it but
                // never open it; opening comes from the app bar's menu button.
                ModalNavigationDrawer(
                    drawerContent = { ShellDrawerSheet(chrome, width, menuBody) },
                    drawerState = drawer,
                    gesturesEnabled = drawer.isOpen,
                ) {
                    // This is the same content lambda the desktop places, so a route renders the
                    // same in either layout.
                    ShellDrawerBody(content)
                }
            } else {
                // Desktop docks the menu beside the page: it sits on the left when expanded, the
                // page fills the rest, and collapsing removes the menu so the page claims the space.
                Row(Modifier.fillMaxSize()) {
                    // Only the desktop reads the collapsed flag; on the phone the drawer's own
                    // state decides visibility and the flag is left as it was.
                    if (!isCollapsed(collapsedState)) {
                        menuBody(Modifier.width(DrawerWidth).fillMaxHeight().background(chrome.drawer))
                        // The drawer edge; a theme that draws no edge yields no separator, and the
                        // columns meet.
                        chrome.drawerEdge?.let { VerticalDivider(color = it) }
                    }
                    // Weight 1 gives the page whatever width the menu and divider leave, and the
                    // full row once the menu is collapsed.
                    Box(Modifier.weight(1f).fillMaxHeight()) { content() }
                }
            }
            // The loading-progress bar rides the top edge of whichever page is shown, overlaid so it
            // sits *over* the app bar rather than shifting it. See [LoadingBar].
            LoadingBar(Modifier.align(Alignment.TopCenter))
        }
    }
    // The success/error toaster, at the bottom of the whole frame. See [Notices.Host].
    boxWithConstraints.run { notices.Host(Modifier.align(Alignment.BottomCenter)) }
    // The document viewer, hosted at the root. See [DocumentViewerHost].
    DocumentViewerHost()
}

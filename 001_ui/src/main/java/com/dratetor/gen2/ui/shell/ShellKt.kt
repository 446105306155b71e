package com.dratetor.gen2.ui.shell

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.composite.CompositeHost
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.composite.CompositeSource
import com.dratetor.gen2.ui.composite.LocalCompositeHost
import com.dratetor.gen2.ui.crud.CrudHost
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.LocalCrudHost
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.data.DataAccess
import com.dratetor.gen2.ui.data.HistoryReader
import com.dratetor.gen2.ui.data.LocalDataAccess
import com.dratetor.gen2.ui.guard.LeaveGuard
import com.dratetor.gen2.ui.guard.LocalLeaveGuard
import com.dratetor.gen2.ui.keys.LocalShortcutHost
import com.dratetor.gen2.ui.menu.MenuEntry
import com.dratetor.gen2.ui.menu.MenuPreferences
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.ScreenKind
import com.dratetor.gen2.ui.messages.LocalShownErrors
import com.dratetor.gen2.ui.messages.MessagesStart
import com.dratetor.gen2.ui.messages.ShownErrors
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.addressBar
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.platform.readerTimeZone
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.sphere.SphereHost
import com.dratetor.gen2.ui.theme.LocalWindowDensity
import com.dratetor.gen2.ui.theme.compactDensity
import com.dratetor.gen2.ui.update.AppUpdates
import kotlinx.coroutines.launch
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
        Navigator(navController, bar, guard) { openWindow(it) }
    }
    // The address bar is pointed at the current navigator and cleared on dispose, so it never
    // calls a navigator that has left composition.
    DisposableEffect(navigator) {
        bar.install(navigator::onUrlBarChange)
        onDispose { bar.install(null) }
    }
    // Started once for each navigator.
    LaunchedEffect(navigator) { navigator.start() }

    // Tell the shortcut host about each new back-stack entry.
    val entryId = entry?.id
    // Runs once per back-stack entry id, including the null id before the first entry; nothing
    // happens when no shortcut host is provided.
    LaunchedEffect(entryId) { shortcuts?.newScreen() }

    // Menu collapse and open sections start from the stored preferences.
    var collapsed by remember { mutableStateOf(MenuPreferences.collapsed()) }
    var openSections by remember { mutableStateOf(MenuPreferences.openSections()) }
    // Every change is saved at once, so the stored sections always match the menu.
    val setOpen: (List<String>) -> Unit = {
        openSections = it
        MenuPreferences.saveOpenSections(it)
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
    var tab by remember(viewTab) { mutableStateOf(viewTab) }
    val shownTab = offered.shownTab(tab)
    // Leave the current screen when the menu no longer offers it.
    val stillOffered = isOffered(entry, offered)
    // Keyed on the entry id too, so the check runs again for every new back-stack entry, not only
    // when the offered flag flips.
    LaunchedEffect(stillOffered, entry?.id) { if (!stillOffered) navigator.resetToLanding() }
    // Closing runs in its own coroutine, so navigation starts without waiting for the drawer
    // animation.
    val closeDrawer = { scope.launch { drawer.close() } }
    val openScreen: (MenuScreen) -> Unit = { closeDrawer(); navigator.openScreen(it) }
    val openTable: (String) -> Unit = { closeDrawer(); navigator.openTable(it) }
    // The open menu sections are cleared through the landing callback, and the cleared list is
    // also saved.
    val goHome: () -> Unit = { closeDrawer(); navigator.openLanding(null) { setOpen(emptyList()) } }

    var security by remember { mutableStateOf(false) }
    var connectedApps by remember { mutableStateOf(false) }
    // Which tab the Messages screen opens at; null while it is closed.
    var messages by remember { mutableStateOf<Pair<MessagesStart, String?>?>(null) }
    val showInbox: () -> Unit = { messages = MessagesStart.INBOX to null }

    // Feedback is only offered with the FEEDBACK checkpoint.
    val feedback = session?.checkpoints?.contains("FEEDBACK") == true
    val onFeedback: (() -> Unit)? = if (feedback) {
        {
            // The context is gathered when feedback is opened, from the entry and errors of that
            // moment.
            messages = MessagesStart.FEEDBACK to
                feedbackContext(registry, composites, shownErrors, entry, offered, session)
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
            { screen: String -> offered.tabOfScreen(screen) },
            { tabName: String, table: String -> navigator.openCrud(tabName, table) },
            { spec: EntitySpec -> openSpec(spec, held, offered, session) },
        )
    }
    // The composite host does not depend on the session, only on what is offered.
    val compositeHost = remember(navigator, offered) {
        CompositeHost(
            { name: String -> composites.find(name, offered) },
            { tabName: String, source: CompositeSource -> navigator.openComposite(tabName, source) },
            { tabName: String, name: String -> navigator.openCompositeScreen(tabName, name) },
        )
    }

    val formOver = { table: String -> composites.formOver(table, offered) }

    // Built again on every recomposition, so it always sees the current session and Scout screen.
    val scoutHost = ScoutHost(
        session?.checkpoints ?: emptyList(),
        offered.composites.map { it.name },
        session?.expertMode == true,
        "${session?.pid.orEmpty()}@${session?.tenantCode.orEmpty()}",
        readerTimeZone(),
        { table: String, id: String -> navigator.openRow(table, id, formOver(table)) },
        { table: String -> formOver(table) != null || offered.tables.any { it.name == table } },
        { scoutPid: String -> scoutScreen?.let { navigator.openScout(it.name, scoutPid) } },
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
        ShellContent(
            guard = guard, viewModel = viewModel, notices = notices,
            tab = shownTab, onTab = { tab = it }, setOpen = setOpen,
            current = selection, openScreen = openScreen, openTable = openTable,
            menuEntries = menuEntries, closeDrawer = closeDrawer, navigator = navigator,
            offered = offered, openSections = openSections, nav = navController,
            composites = composites, registry = registry,
            scouts = scouts, scoutControls = scoutHost, sphereControls = sphereHost,
            session = session, scope = scope, scoutScreen = scoutScreen, entry = entry,
            drawerState = drawer, goHome = goHome, account = account,
            collapsed = collapsed, onCollapsed = { collapsed = it },
            stockTakeStatus = stockTake, unreadMessages = unread,
            showSecurity = security, onShowSecurity = { security = it },
            showConnectedApps = connectedApps, onShowConnectedApps = { connectedApps = it },
            messagesStart = messages, onMessagesStart = { messages = it },
        )
    }
}

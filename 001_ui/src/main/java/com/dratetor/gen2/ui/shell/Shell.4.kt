package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.common.LoadingBar
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.document.DocumentViewerHost
import com.dratetor.gen2.ui.menu.MenuPreferences
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSelection
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.sphere.SphereHost
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── The single page: app bar on top, menu + screen beside/under it ─────────────────────────────
// This part carries the left menu and the app bar over the one page; the body it places on the
// right ([screenContent]) is built once and placed by the layout the width picks.

@Composable
private fun shellContent(
    notices: Notices,
    shownTab: String, tabState: MutableState<String>, setOpen: (Boolean) -> Unit,
    selection: MenuSelection, openScreen: (String) -> Unit, openTable: (String) -> Unit,
    menuEntries: Map<String, *>, closeDrawer: () -> Unit,
    navigator: Navigator, offeredState: State<OfferedMenu>,
    openState: MutableState<Boolean>,
    navController: NavHostController, viewModel: ShellViewModel,
    composites: CompositeRegistry, registry: EntityRegistry,
    scouts: ScoutRepository, scoutHost: ScoutHost, sphereHost: SphereHost,
    // The live session, handed to the route bodies.
    sessionState: State<Session>,
    // The Shell's own scope, for the drawer toggle and the route bodies.
    scope: CoroutineScope,
    scoutScreen: MenuScreen,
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
        drawerMenu(
            shownTab, tabState, setOpen, selection, openScreen, openTable, menuEntries,
            closeDrawer, navigator, offeredState, openState, contentModifier,
        )
    }
    // The routed screen, built once here and placed on whichever side the layout needs.
    val content: @Composable () -> Unit = {
        screenContent(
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
                    MenuPreferences.collapsed = isCollapsed(collapsedState)
                }
            }
        }
        // Jump to the live stock count on a tap of the scan indicator; null when the menu does not
        // offer the stock count screen.
        val stockOpen = stockTakeOf(stockTakeState)
        // The callback is remembered per navigator, so the app bar gets a stable lambda across
        // recompositions.
        val onStock: (() -> Unit)? = if (offeredMenuOf(offeredState).offersScreen("StockCount"))
            remember(navigator) { { navigator.openScreen("StockCount") } }
        else null

        // The app bar spans the full content width above whichever side body shows.
        AppBar(
            session = session,
            phone = phone,
            menuActive = menuOpen,
            onMenu = onMenu,
            onHome = goHome,
            stock = stockOpen,
            onStock = onStock,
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
                    drawerContent = { drawerMenuContent(chrome, width, menuBody) },
                    drawerState = drawer,
                    gesturesEnabled = drawer.isOpen,
                ) {
                    // This is the same content lambda the desktop places, so a route renders the
                    // same in either layout.
                    drawerScreenContent(content)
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

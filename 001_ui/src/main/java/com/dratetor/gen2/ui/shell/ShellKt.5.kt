package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.dratetor.gen2.ui.auth.ConnectedAppsDialog
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.auth.SignInSecurityDialog
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.guard.LeaveGuard
import com.dratetor.gen2.ui.guard.LeaveGuardDialog
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.menu.LandingItem
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSelection
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.messages.FeedbackContext
import com.dratetor.gen2.ui.messages.MessagesDialog
import com.dratetor.gen2.ui.messages.MessagesStart
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.sphere.SphereHost
import kotlinx.coroutines.CoroutineScope

// Shell content under the keyboard shortcut layer, followed by the leave guard and the
// security, connected-apps and messages dialogs.
@Composable
private fun ShellRoot(
    guard: LeaveGuard,
    viewModel: ShellViewModel,
    notices: Notices,
    shownTab: String?,
    tab: MutableState<String?>,
    setOpen: (Boolean) -> Unit,
    selection: MenuSelection?,
    openScreen: (String) -> Unit,
    openTable: (String) -> Unit,
    menuEntries: Map<String, Any?>,
    closeDrawer: () -> Unit,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    open: MutableState<Boolean>,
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
    stockTake: State<*>,
    unread: State<*>,
    security: MutableState<Boolean>,
    connectedApps: MutableState<Boolean>,
    messages: MutableState<Pair<MessagesStart, FeedbackContext>?>,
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
    setOpen: (Boolean) -> Unit,
    selection: MenuSelection?,
    openScreen: (String) -> Unit,
    openTable: (String) -> Unit,
    menuEntries: Map<String, Any?>,
    closeDrawer: () -> Unit,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    open: MutableState<Boolean>,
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
    stockTake: State<*>,
    unread: State<*>,
) {
    // The frame fills the screen so that ShellBody is composed within full-size constraints.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Same positional rule as above: this list must match ShellBody's parameter order.
        ShellBody(
            notices, shownTab, tab, setOpen, selection, openScreen, openTable, menuEntries, closeDrawer,
            navigator, offered, open, navController, viewModel, composites, registry, scouts, scoutHost,
            sphereHost, session, scope, scoutScreen, entry, drawer, goHome, account, collapsed, stockTake,
            unread,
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

package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.nav.GroupRoute
import com.dratetor.gen2.ui.nav.HomeRoute
import com.dratetor.gen2.ui.nav.ListRoute
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.RowRoute
import com.dratetor.gen2.ui.nav.ScreenRoute
import com.dratetor.gen2.ui.nav.ScreenRowRoute
import com.dratetor.gen2.ui.platform.SystemBack
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.sphere.SphereHost
import com.dratetor.gen2.ui.theme.LocalAppTheme
import com.dratetor.gen2.ui.theme.ThemeChrome
import kotlinx.coroutines.CoroutineScope

// The shell's navigation host: one destination per route type, plus system-back handling.
@Composable
private fun ShellNavHost(
    navController: NavHostController,
    viewModel: ShellViewModel,
    offered: State<*>,
    navigator: Navigator,
    composites: CompositeRegistry,
    registry: EntityRegistry,
    scouts: ScoutRepository,
    scoutHost: ScoutHost,
    sphereHost: SphereHost,
    session: State<*>,
    scope: CoroutineScope,
    scoutScreen: MenuScreen,
    entry: State<NavBackStackEntry?>,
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
            HomeDestination(navigator, offered, backStackEntry)
        }
        composable<GroupRoute> { backStackEntry ->
            GroupDestination(navigator, offered, backStackEntry)
        }
        composable<ScreenRoute> { backStackEntry ->
            ScreenDestination(
                composites, scouts, scoutHost, navigator, sphereHost, viewModel, scope,
                offered, registry, session, backStackEntry,
            )
        }
        composable<ScreenRowRoute> { backStackEntry ->
            ScreenRowDestination(
                composites, scouts, scoutScreen, scoutHost, registry, navigator, offered, backStackEntry,
            )
        }
        composable<ListRoute> { backStackEntry ->
            ListDestination(registry, navigator, offered, backStackEntry)
        }
        composable<RowRoute> { backStackEntry ->
            RowDestination(registry, navigator, offered, backStackEntry)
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

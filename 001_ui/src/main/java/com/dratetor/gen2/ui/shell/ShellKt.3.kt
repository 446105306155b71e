package com.dratetor.gen2.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.composite.CompositeSource
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.generated.menuSpec
import com.dratetor.gen2.ui.menu.MenuDrawer
import com.dratetor.gen2.ui.menu.MenuEntry
import com.dratetor.gen2.ui.menu.MenuPreferences
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSelection
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.menu.ScreenKind
import com.dratetor.gen2.ui.messages.FeedbackContext
import com.dratetor.gen2.ui.messages.MessagesStart
import com.dratetor.gen2.ui.messages.ShownErrors
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.AddressBar
import com.dratetor.gen2.ui.scout.SavedScout

// Чтение и запись состояний оболочки.
private fun entryOf(entryState: State<NavBackStackEntry?>): NavBackStackEntry? = entryState.value

private fun savedScoutsOf(savedScoutsState: State<List<SavedScout>>): List<SavedScout> = savedScoutsState.value

private fun collapsedOf(collapsedState: MutableState<Boolean>): Boolean = collapsedState.value

private fun setCollapsed(collapsedState: MutableState<Boolean>, collapsed: Boolean) {
    collapsedState.value = collapsed
}

private fun openOf(openState: MutableState<List<String>>): List<String> = openState.value

private fun setOpen(openState: MutableState<List<String>>, open: List<String>) {
    openState.value = open
}

private fun tabOf(tabState: MutableState<String>): String = tabState.value

private fun setTab(tabState: MutableState<String>, tab: String) {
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
    messagesState: MutableState<Pair<MessagesStart, FeedbackContext>?>,
): Pair<MessagesStart, FeedbackContext>? = messagesState.value

private fun setMessages(
    messagesState: MutableState<Pair<MessagesStart, FeedbackContext>?>,
    messages: Pair<MessagesStart, FeedbackContext>?,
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
    messagesState: MutableState<Pair<MessagesStart, FeedbackContext>?>,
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
    shownTab: String,
    tabState: MutableState<String>,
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

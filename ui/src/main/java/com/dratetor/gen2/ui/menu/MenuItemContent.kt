/*
 * Draws the entry at index as a level-2 MenuItem. It is active only when both the selection's
 * screen name and its entry key match.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Пункт списка меню экрана [screen]; выделен, если совпадает с [selection]. */
@Composable
fun LazyItemScope.MenuItemContent(
    items: List<MenuEntry>,
    index: Int,
    selection: MenuSelection,
    screen: MenuScreen,
    onEntry: (MenuScreen, MenuEntry) -> Unit,
) {
    val entry = items[index]
    val label = entry.label
    val active = selection.screen == screen.name && selection.entry == entry.key
    // Keyed remember keeps one click handler across recompositions until onEntry, screen or entry
    // changes.
    val onClick = remember(onEntry, screen, entry) { MenuEntryAction(onEntry, screen, entry) }
    MenuItem(label, active, onClick, level = 2)
}

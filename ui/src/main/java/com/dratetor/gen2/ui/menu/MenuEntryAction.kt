package com.dratetor.gen2.ui.menu

/** Обработчик нажатия на пункт [entry] экрана [screen]. */
internal class MenuEntryAction(
    private val onEntry: (MenuScreen, MenuEntry) -> Unit,
    private val screen: MenuScreen,
    private val entry: MenuEntry,
) : () -> Unit {
    override fun invoke() {
        // The screen is passed along, so one callback serves every screen's entries.
        onEntry(screen, entry)
    }
}

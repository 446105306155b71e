/*
 * An action with no arguments that passes the menu state and false to setHistoryMenu.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.MutableState

private class MenuCloseAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setHistoryMenu(menu, false)
    }
}

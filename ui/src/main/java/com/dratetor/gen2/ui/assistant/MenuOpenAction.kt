/*
 * An action with no arguments that passes the menu state and true to setHistoryMenu.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.MutableState

private class MenuOpenAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setHistoryMenu(menu, true)
    }
}

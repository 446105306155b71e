package com.dratetor.gen2.ui.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.menu.MenuSpec
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.messages.ConversationStatus
import com.dratetor.gen2.ui.messages.MessagesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The shell's state: the session, the menu it is offered, the unread message count and the
 * stock-take progress, plus the account actions that change the session.
 */
class ShellViewModel(
    private val sessions: SessionStore,
    menu: MenuSpec,
    registry: EntityRegistry,
    private val messages: MessagesRepository,
) : ViewModel() {
    val session: StateFlow<Session?> = sessions.session

    /** The menu spec intersected with the session's checkpoints, rebuilt on every session. */
    val offered: StateFlow<OfferedMenu> = session
        .map { OfferedMenu(menu, registry.specs, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, OfferedMenu(menu, registry.specs, session.value))

    private val unreadCount = MutableStateFlow(0)

    /** Unread messages over the open conversations. */
    val unread: StateFlow<Int> = unreadCount.asStateFlow()

    /** No query feeds a stock take, so the app bar shows no chip. */
    val stockTake: StateFlow<StockTakeProgress?> = MutableStateFlow(null)

    init {
        // Each new session (another account, an unlock) counts its own unread messages.
        viewModelScope.launch { session.collect { countUnread() } }
    }

    fun refreshUnread() {
        viewModelScope.launch { countUnread() }
    }

    private suspend fun countUnread() {
        // Signed out, nothing is unread; the next account starts from its own count.
        if (session.value?.authenticated != true) {
            unreadCount.value = 0
            return
        }
        try {
            unreadCount.value = messages.inbox(ConversationStatus.OPENED).sumOf { it.unread }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The count stays as it was; the next refresh tries again.
        }
    }

    fun lock() = sessions.lock()

    fun signOut() {
        viewModelScope.launch { sessions.signOut() }
    }

    /** Called once the sign-in email changed, so the session shows the new address. */
    suspend fun updateSecurity() = sessions.refresh()
}

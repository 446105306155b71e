package com.dratetor.gen2.ui.shell

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.generated.entityNames
import com.dratetor.gen2.ui.generated.entitySpecs
import com.dratetor.gen2.ui.generated.menuSpec
import com.dratetor.gen2.ui.messages.MessagesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShellViewModelTest {
    @Test
    fun offersTheSessionsScreensCountsUnreadAndLocksAndSignsOut() = runBlocking {
        TestServer.fresh()
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val signals = SessionSignals()
            val http = TestServer.client(signals)
            val auth = AuthApi(http)
            val sessions = SessionStore(auth, signals, scope, null)
            val messages = MessagesRepository(GraphQLClient(http))
            val shell = ShellViewModel(sessions, menuSpec, EntityRegistry(entitySpecs, entityNames), messages)
            // Signed out, nothing is offered.
            sessions.refresh()
            assertTrue(shell.offered.value.nothing)

            auth.signIn("ada@acme.test", "Ada-pass-1")
            sessions.refresh()
            val offered = withTimeout(10_000) { shell.offered.first { !it.nothing } }
            assertTrue(offered.offersScreen("Schedule"))
            // Ada has one unread message from Ben and the welcome announcement.
            assertEquals(2, withTimeout(10_000) { shell.unread.first { it > 0 } })
            // Reading a thread and asking again lowers the count.
            messages.markRead("V-1")
            shell.refreshUnread()
            assertEquals(1, withTimeout(10_000) { shell.unread.first { it == 1 } })

            shell.lock()
            assertTrue(shell.session.value!!.locked)
            shell.signOut()
            withTimeout(10_000) { shell.session.first { it?.authenticated == false } }
            assertFalse(withTimeout(10_000) { shell.offered.first { it.nothing } }.offersScreen("Schedule"))
            assertEquals(0, withTimeout(10_000) { shell.unread.first { it == 0 } })
        } finally {
            scope.cancel()
        }
    }
}

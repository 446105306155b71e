package com.dratetor.gen2.ui.messages

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Conversations through MessagesRepository, against the backend's stand-in. */
class MessagesJobTest {
    private suspend fun messagesOf(email: String, password: String, tenant: String? = null) =
        MessagesRepository(GraphQLClient(TestServer.signedIn(email, password, tenant)))

    @Test
    fun colleaguesWriteReadAndCloseAndThePlatformTeamHears() = runBlocking {
        TestServer.fresh()
        val ada = messagesOf("ada@acme.test", "Ada-pass-1")
        val ben = ada.contacts("okafor").single()
        val lunch = ada.startConversation(listOf(ben.pid), "Lunch", "Noon?")
        val help = ada.messagePlatformTeam("Help", "The list is empty.", "Schedule", null)

        val asBen = messagesOf("ben@acme.test", "Ben-pass-1", "ACME")
        assertEquals(1, asBen.inbox(ConversationStatus.OPENED).single { it.pid == lunch }.unread)
        asBen.send(lunch, "Yes, at noon.")

        val again = messagesOf("ada@acme.test", "Ada-pass-1")
        assertEquals(listOf("Noon?", "Yes, at noon."), again.conversation(lunch)!!.messages.map { it.body })
        again.setStatus(lunch, ConversationStatus.CLOSED)
        assertTrue(again.inbox(ConversationStatus.CLOSED).any { it.pid == lunch })
        assertThrows<ServerException> { runBlocking { again.send(lunch, "One more thing") } }

        val team = messagesOf("root@platform.test", "Root-pass-1").conversation(help)!!
        assertEquals("Schedule" to ConversationKind.PLATFORM_TEAM, team.messages.single().screen to team.kind)
    }
}

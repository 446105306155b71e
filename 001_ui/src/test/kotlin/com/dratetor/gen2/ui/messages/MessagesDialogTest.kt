package com.dratetor.gen2.ui.messages

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.data.GraphQLClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.compose.KoinIsolatedContext
import org.koin.dsl.koinApplication
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class MessagesDialogTest {
    private fun ComposeUiTest.shown(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.open(start: MessagesStart, context: FeedbackContext?): MessagesRepository {
        TestServer.fresh()
        val http = TestServer.client()
        // The session read hands out the XSRF cookie that the sign-in must send back.
        runBlocking { AuthApi(http).run { session(); signIn("ada@acme.test", "Ada-pass-1") } }
        val repository = MessagesRepository(GraphQLClient(http))
        val koin = koinApplication { modules(module { single { repository } }) }
        setContent {
            KoinIsolatedContext(koin) {
                MessagesDialog(start, context, setOf("FEEDBACK"), {}, {})
            }
        }
        return repository
    }

    @Test
    fun aThreadIsReadRepliedToAndClosed() = runComposeUiTest {
        val repository = open(MessagesStart.INBOX, null)
        shown("Offsite plans")
        onNodeWithText("Offsite plans").performClick()
        shown("Yes, for the first week of July.")
        onNode(hasSetTextAction() and hasText("Reply")).performTextInput("See you there")
        onNodeWithText("Send").performClick()
        shown("You · ")
        onNodeWithText("Close conversation").performClick()
        shown("Reopen")
        val thread = runBlocking { repository.conversation("V-1")!! }
        assertEquals("See you there", thread.messages.last().body)
        assertEquals(ConversationStatus.CLOSED, thread.status)
        assertEquals(0, thread.unread)
    }

    @Test
    fun colleaguesAndThePlatformTeamGetNewConversations() = runComposeUiTest {
        val repository = open(MessagesStart.FEEDBACK, FeedbackContext("Schedule · list", listOf("Date: required")))
        // Feedback opens on the platform team, with the screen attached.
        shown("Attach the screen")
        onNode(hasSetTextAction() and hasText("Message")).performTextInput("The date will not take today")
        onNodeWithText("Send").performClick()
        shown("Your message was sent.")
        onNodeWithText("Inbox").performClick()
        onNodeWithText("New message").performClick()
        onNode(hasSetTextAction() and hasText("Find colleagues")).performTextInput("ben")
        shown("Ben Okafor")
        onNodeWithText("Ben Okafor").performClick()
        onNode(hasSetTextAction() and hasText("Message")).performTextInput("Lunch?")
        onNodeWithText("Send").performClick()
        shown("Your message was sent.")
        val started = runBlocking { repository.inbox(ConversationStatus.OPENED) }
        val team = started.first { it.kind == ConversationKind.PLATFORM_TEAM }
        val sent = runBlocking { repository.conversation(team.pid)!! }.messages.single()
        assertEquals("Schedule · list", sent.screen)
        assertEquals("Date: required", sent.error)
        assertEquals(1, started.count { it.kind == ConversationKind.USERS && it.members.any { m -> m.name == "Ben Okafor" } && it.subject == null })
    }
}

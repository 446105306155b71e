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
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.document.DocumentViewer
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.compose.KoinIsolatedContext
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import java.awt.HeadlessException
import java.util.concurrent.CopyOnWriteArrayList

@OptIn(ExperimentalTestApi::class)
class MessagesDialogTest {
    private fun ComposeUiTest.shown(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.open(start: MessagesStart, context: FeedbackContext?, first: suspend (HttpClient) -> Unit = {}): MessagesRepository {
        TestServer.fresh()
        val http = TestServer.client()
        // The session read hands out the XSRF cookie that the sign-in must send back.
        runBlocking { AuthApi(http).run { session(); signIn("ada@acme.test", "Ada-pass-1") }; first(http) }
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

    @Test
    fun anExportsFileIsDownloadedFromItsNotice() = runComposeUiTest {
        open(MessagesStart.INBOX, null) { TransferApi(it, DocumentViewer()).startExport(ExportScreen.table("CalendarEvent", "Calendar Event"), JsonObject(emptyMap()), "long") }
        // Headless, the save dialog cannot open: its refusal on the event thread shows that the
        // file came and was about to be saved.
        val refused = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> refused += e }
        try {
            shown("Export of Calendar Event")
            onNodeWithText("Export of Calendar Event").performClick()
            shown("Download")
            onNodeWithText("Download").performClick()
            waitUntil(timeoutMillis = 10_000) { refused.any { e -> e is HeadlessException && e.stackTrace.any { it.methodName.startsWith("saveFile") } } }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}

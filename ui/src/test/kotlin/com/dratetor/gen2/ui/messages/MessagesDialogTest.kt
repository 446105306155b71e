/*
 * Drives MessagesDialog in Compose UI tests over a TestServer app: a thread is read, replied to
 * and closed, feedback and colleague conversations are started, and an export's file is downloaded
 * from its notice. Each test opens the dialog through open, acts on the screen by its texts, and
 * then checks the outcome through the MessagesRepository of the same Koin graph. The download test
 * sends the app's file request through a local relay and catches uncaught exceptions, so on a
 * headless JVM it can see both the bytes and the attempt to save them.
 */
package com.dratetor.gen2.ui.messages

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.TransferApi
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.compose.KoinIsolatedContext
import org.koin.core.Koin
import java.awt.HeadlessException
import java.util.concurrent.CopyOnWriteArrayList

@OptIn(ExperimentalTestApi::class)
class MessagesDialogTest {
    /**
     * Waits up to ten seconds for any node whose text contains the given text, so partial labels
     * such as the sender prefix also match.
     */
    private fun ComposeUiTest.shown(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Ada of ACME signed in, with the dialog open over the app's graph; [first] runs before it opens. */
    private fun ComposeUiTest.open(start: MessagesStart, context: FeedbackContext?, first: suspend Koin.() -> Unit = {}): MessagesRepository {
        // first runs on the finished graph before the dialog is shown, so anything it starts, such
        // as an export, is there when the dialog loads.
        val app = TestServer.app()
        runBlocking { app.koin.first() }
        setContent {
            KoinIsolatedContext(app) {
                MessagesDialog(start, context, setOf("FEEDBACK"), {}, {})
            }
        }
        // Hands back the repository from the same graph, so the server's side can be checked after
        // the UI acts.
        return app.koin.get()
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
        // Reading V-1 back confirms that the reply was stored last, the status is CLOSED and
        // nothing is left unread.
        val thread = runBlocking { repository.conversation("V-1")!! }
        assertEquals("See you there", thread.messages.last().body)
        assertEquals(ConversationStatus.CLOSED, thread.status)
        assertEquals(0, thread.unread)
    }

    @Test
    fun colleaguesAndThePlatformTeamGetNewConversations() = runComposeUiTest {
        // Opening on FEEDBACK with a FeedbackContext attaches the screen name and the error lines
        // to the message sent.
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
        // Exactly one colleague conversation with no subject includes the member picked from the
        // search.
        assertEquals(1, started.count { it.kind == ConversationKind.USERS && it.members.any { m -> m.name == "Ben Okafor" } && it.subject == null })
    }

    @Test
    fun anExportsFileIsDownloadedFromItsNotice() = runComposeUiTest {
        // The export is started before the dialog opens, so its notice is already in the inbox.
        val repository = open(MessagesStart.INBOX, null) {
            get<TransferApi>().startExport(ExportScreen.table("CalendarEvent", "Calendar Event"), JsonObject(emptyMap()), "long")
        }
        shown("Export of Calendar Event")
        onNodeWithText("Export of Calendar Event").performClick()
        shown("Download")
        val file = runBlocking {
            // Finds the single file attached to any message in a NOTICE conversation; the relayed
            // bytes must match its size.
            repository.inbox(ConversationStatus.OPENED).filter { it.kind == ConversationKind.NOTICE }
                .flatMap { repository.conversation(it.pid)!!.messages }.mapNotNull { it.file }.single()
        }
        // This JVM is headless, so no save dialog can open and nothing can be written: the file is
        // caught on its way there. The app's own request goes through a relay that keeps what it
        // was sent, and the save is seen being asked for.
        val fetched = CompletableDeferred<ByteArray>()
        // Listens on a free loopback port and passes each file request to the backend with the
        // caller's cookie, so the session still applies.
        val relay = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/files/{pid}") {
                    HttpClient().use { relayed ->
                        val answer = relayed.get(TestServer.backend.url + "files/" + call.parameters["pid"]) {
                            call.request.headers[HttpHeaders.Cookie]?.let { header(HttpHeaders.Cookie, it) }
                        }
                        val bytes = answer.bodyAsBytes()
                        // Only a successful answer completes fetched, so a failed fetch leaves the
                        // test waiting until its timeout.
                        if (answer.status.isSuccess()) fetched.complete(bytes)
                        // Content-Disposition is copied back so the app gets the same download
                        // headers it would see from the backend.
                        answer.headers[HttpHeaders.ContentDisposition]?.let { call.response.header(HttpHeaders.ContentDisposition, it) }
                        call.respondBytes(bytes, answer.contentType(), answer.status)
                    }
                }
            }
        }.start()
        val saving = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // The failed save is never thrown to the test, so every uncaught exception is collected
        // here.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> saving += e }
        // The relay was bound to port 0, so the port the system chose is read back and set as the
        // app's launch address.
        DeviceServer.launchOverride = "http://127.0.0.1:${runBlocking { relay.engine.resolvedConnectors().first().port }}/"
        try {
            onNodeWithText("Download").performClick()
            assertEquals(file.size.toInt(), runBlocking { withTimeout(10_000) { fetched.await() } }.size)
            // The save is seen as a HeadlessException raised under a method whose name starts with
            // saveFile.
            waitUntil(timeoutMillis = 10_000) { saving.any { e -> e is HeadlessException && e.stackTrace.any { it.methodName.startsWith("saveFile") } } }
        } finally {
            // Restores the launch address and the previous handler, and stops the relay, even when
            // an assertion fails, so later tests start from the usual state.
            DeviceServer.launchOverride = TestServer.backend.url
            Thread.setDefaultUncaughtExceptionHandler(before)
            relay.stop(100, 1000)
        }
    }
}

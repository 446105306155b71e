/*
 * Tests how AssistantApi.turn reads a server-sent event stream, using an embedded CIO server on a
 * free local port that DeviceServer.launchOverride points the client at. Each test queues scripted
 * status/body pairs on replies. The turn route pops one per request and records the posted JSON in
 * prompts. The token route numbers each token it issues, so no two match. All tests in the class
 * share the queue and counters in the companion, so each test must queue exactly one reply per
 * turn request it causes.
 */
package com.dratetor.gen2.ui.assistant

import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The turn stream as [handleTurnResponse] reads it, served raw by a bare server in this test. */
class AssistantTurnTest {
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * Collects every event handed to the callback and returns the list once turn completes or
     * throws.
     */
    private fun turn(): List<TurnEvent> = runBlocking {
        val heard = mutableListOf<TurnEvent>()
        AssistantApi(createHttpClient(SessionSignals(), RequestActivity())).turn(null, null, null, "hi") { heard += it }
        heard
    }

    @Test
    fun streamIsCutIntoEventsAtBlankLines() {
        // One stream packs the awkward cases: a comment line, data split over two lines, a block
        // with no event name, a block with no data, CRLF line ends, and a last block with no
        // closing blank line.
        replies += 200 to ": ping\n" +
            "event: chat\ndata: {\"pid\":\"C1\",\ndata:  \"title\":\"T\"}\n\n" +
            "data: [1]\n\n" +
            "event: step\nid: 7\n\n" +
            "event: text\r\ndata: {\"text\":\"hi\"}\r\n\r\n" +
            "event: done\ndata: {\"stop\":\"end_turn\"}\n"
        // The ping comment yields nothing. The two chat data lines join into one JSON object. The
        // unnamed block gets type "message", and its non-object data arrives as an empty object.
        // The CRLF text block parses. Neither the data-less step block nor the final done block
        // appears in the list.
        assertEquals(
            listOf(
                TurnEvent("chat", json("""{"pid":"C1","title":"T"}""")),
                TurnEvent("message", JsonObject(emptyMap())),
                TurnEvent("text", json("""{"text":"hi"}""")),
            ),
            turn(),
        )
        // The request body carries the typed text under "prompt".
        assertEquals("hi", prompts.last()["prompt"]?.jsonPrimitive?.content)
    }

    @Test
    fun lapsedTokenReplaysTheTurnOnceWithANewToken() {
        // An error event with code "token" makes turn fetch a new token and replay the request
        // once.
        val lapsed = "event: error\ndata: {\"code\":\"token\",\"message\":\"Expired.\"}\n\n"
        replies += 200 to lapsed
        // Two replies are queued, one for the first request and one for the replay; both report
        // the lapsed token.
        replies += 200 to lapsed
        // Counts requests made before this test, so only this test's requests are inspected.
        val used = prompts.size
        val events = turn()
        // After the replay also lapses, its error is passed on once rather than replayed again.
        assertEquals(listOf(TurnEvent("error", json("""{"code":"token","message":"Expired."}"""))), events)
        val tokens = prompts.drop(used).map { it["token"]?.jsonPrimitive?.content }
        assertEquals(2, tokens.size)
        // Two requests carrying two distinct tokens show that a new token was fetched for the
        // replay.
        assertEquals(2, tokens.toSet().size)
    }

    @Test
    fun refusedTurnRaisesTheServersMessageOrTheStatus() {
        // A non-200 reply with a JSON message raises ServerException carrying that message.
        replies += 409 to """{"message":"No provider is set up."}"""
        assertEquals("No provider is set up.", assertThrows<ServerException> { turn() }.message)
        // An empty error body falls back to a message built from the status code.
        replies += 500 to ""
        assertEquals("The assistant could not answer (500).", assertThrows<ServerException> { turn() }.message)
    }

    companion object {
        /**
         * removeFirst throws on an empty deque, so a test that queues too few replies fails its
         * request.
         */
        private val replies = ArrayDeque<Pair<Int, String>>()
        private val prompts = mutableListOf<JsonObject>()
        /**
         * Makes tokens t1, t2, and so on, which lets the replay test tell them apart.
         */
        private var issued = 0
        /**
         * Keeps the earlier launch override so stop() can restore it.
         */
        private var before: String? = null
        private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                post("/api/assistant/token") {
                    issued++
                    call.respondText("""{"token":"t$issued","expiresIn":600,"access":"READ"}""", ContentType.Application.Json)
                }
                post("/api/assistant/turn") {
                    prompts += Json.parseToJsonElement(call.receiveText()).jsonObject
                    val (status, body) = replies.removeFirst()
                    // Only 200 replies are served as an event stream; others go out as JSON with
                    // their status.
                    val type = if (status == 200) ContentType.Text.EventStream else ContentType.Application.Json
                    call.respondText(body, type, HttpStatusCode.fromValue(status))
                }
            }
        }

        @JvmStatic
        @BeforeAll
        fun start() {
            server.start()
            before = DeviceServer.launchOverride
            // Port 0 lets the system pick a port; the real port is read from the resolved
            // connector after start.
            val port = runBlocking { server.engine.resolvedConnectors().first().port }
            DeviceServer.launchOverride = "http://127.0.0.1:$port/"
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // Restores the earlier override before the server stops, so later tests don't target
            // this one.
            DeviceServer.launchOverride = before
            server.stop(100, 1000)
        }
    }
}

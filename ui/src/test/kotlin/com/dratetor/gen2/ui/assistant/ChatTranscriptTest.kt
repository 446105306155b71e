/*
 * Checks ChatTranscript's two ways of building chat items. load() folds stored message rows into
 * Asked, Answer and Noted items. The streaming calls asked, text, call and result grow the same
 * list piece by piece. It also pins describeCall's wording for tool calls.
 */
package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChatTranscriptTest {
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun storedTurnsFoldIntoAnswersWithResultsAndNotes() {
        val transcript = ChatTranscript()
        // Trace: the first user row becomes Asked. All four assistant rows merge into one Answer,
        // and the tool_result row attaches to call t1 instead of making an item. Empty text adds
        // no part. Provider and model come from the first assistant row (p, m1), so the later m2
        // is ignored. The note row becomes Noted, and its outcome lands in outcomes under v1.
        transcript.load(
            listOf(
                """{"role":"user","blocks":[{"type":"text","text":"Late loans?"}]}""",
                """{"role":"assistant","provider":"p","model":"m1","blocks":[{"type":"text","text":"Looking."},{"type":"tool_use","id":"t1","name":"search","input":{"screen":"Loans"}}]}""",
                """{"role":"user","blocks":[{"type":"tool_result","id":"t1","text":"2 rows","isError":false,"view":{"previewId":"v1"}}]}""",
                """{"role":"assistant","model":"m2","blocks":[{"type":"text","text":""}]}""",
                """{"role":"assistant","blocks":[{"type":"text","text":"Two."}]}""",
                """{"role":"user","blocks":[{"type":"note","text":"Confirmed","previewId":"v1","outcome":"CONFIRMED"}]}""",
            ).mapIndexed { seq, content -> StoredMessage(seq, json(content)) },
        )
        val view = json("""{"previewId":"v1"}""")
        assertEquals(
            listOf(
                ChatItem.Asked("Late loans?"),
                ChatItem.Answer(
                    listOf(
                        Part.Words("Looking."),
                        Part.Call("t1", "search", json("""{"screen":"Loans"}"""), CallResult("2 rows", false, view)),
                        Part.Words("Two."),
                    ),
                    "p", "m1",
                ),
                ChatItem.Noted("Confirmed", "v1", "CONFIRMED", null),
            ),
            transcript.items,
        )
        assertEquals(mapOf("v1" to "CONFIRMED"), transcript.outcomes)
        // The previewId is read from the result's view object.
        assertEquals("v1", (transcript.items[1] as ChatItem.Answer).parts.filterIsInstance<Part.Call>().single().result?.previewId)
    }

    @Test
    fun streamedTextJoinsUntilACallSplitsIt() {
        val transcript = ChatTranscript()
        // Trace: "He", "" and "llo" join into one Words part, "Hello". The call starts a new part.
        // The result tagged "nobody" is not attached to call t1. The later "Done" opens a fresh
        // Words part instead of extending "Hello".
        transcript.asked("Hi")
        transcript.text("He")
        transcript.text("")
        transcript.text("llo")
        transcript.call("t1", "whoami", JsonObject(emptyMap()))
        transcript.result("nobody", "lost", true, null)
        transcript.text("Done")
        assertEquals(
            listOf(
                ChatItem.Asked("Hi"),
                ChatItem.Answer(listOf(Part.Words("Hello"), Part.Call("t1", "whoami", JsonObject(emptyMap())), Part.Words("Done"))),
            ),
            transcript.items,
        )
    }

    @Test
    fun callsAreDescribedInWords() {
        // A known tool names its screen, query or action. A null id gives the generic "Read a
        // record", and an unknown tool falls back to "Used" plus its name.
        assertEquals("Searched Orders for “late”", describeCall("search", json("""{"screen":"Orders","query":"late"}""")))
        assertEquals("Read a record", describeCall("get", json("""{"id":null}""")))
        assertEquals("Prepared close on Loans", describeCall("run_action", json("""{"action":"close","screen":"Loans"}""")))
        assertEquals("Used mystery", describeCall("mystery", JsonObject(emptyMap())))
    }
}

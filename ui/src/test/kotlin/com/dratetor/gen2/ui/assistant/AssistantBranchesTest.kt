/*
 * Drives the assistant view model through two edge paths: saving a setup with an API key while the
 * server has no assistant key set, and confirming a staged change after its row was saved by
 * someone else. Each test instance builds its own app graph, starts the view model once and waits
 * for the first load to end, so settings are already fetched when a test begins.
 */
package com.dratetor.gen2.ui.assistant

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.generated.entities.calendarEventSpec
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The branches under the assistant's jobs: keys while the server keeps none, a staged change gone stale. */
class AssistantBranchesTest {
    private val koin = TestServer.app().koin
    /**
     * The also-block blocks until loading turns false, so `vm.settings` and `vm.setupNeeded` hold
     * loaded values before any assertion reads them.
     */
    private val vm = koin.get<AssistantViewModel>().also { it.start(); until { !it.loading } }

    /**
     * Polls every 20 ms for up to 10 s. On expiry, withTimeout throws
     * TimeoutCancellationException, so the test fails instead of hanging.
     */
    private fun until(what: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!what()) delay(20) } }

    private fun stage(): String {
        vm.draft = "In Schedule, set the location of Team stand-up to Room 7"
        vm.send()
        until { !vm.streaming }
        // Takes the previewId of the first tool call in the last answer whose result carries one.
        // firstNotNullOf throws if no call staged a preview, so the prompt must lead to a staged
        // edit.
        return (vm.items.last() as ChatItem.Answer).parts.filterIsInstance<Part.Call>().firstNotNullOf { it.result?.previewId }
    }

    @Test
    fun withoutTheServersKeyNoKeyIsKeptButAKeylessSetUpServes() {
        assertEquals("TickTalk cannot keep API keys yet. Ask whoever runs it to set the assistant's key.", vm.setupNeeded)
        // A key offered while the server keeps none is refused with ServerException, and nothing
        // is stored.
        val refused = assertThrows<ServerException> { runBlocking { vm.saveSetup("standin", null, null, null, "sk-test-abcdef123456", false, true) } }
        assertEquals("TickTalk cannot keep API keys yet: its assistant key is not set.", refused.message)
        assertTrue(vm.settings!!.setups.isEmpty())
        // The same setup with a null key is accepted, and that alone clears setupNeeded.
        runBlocking { vm.saveSetup("standin", null, null, null, null, false, true) }
        assertNull(vm.setupNeeded)
    }

    @Test
    fun aStaleChangeIsRefusedAndItsCardCanBeAnsweredAgain() {
        runBlocking { vm.saveSetup("standin", null, null, null, null, false, true); vm.setChanges(true) }
        val rows = koin.get<EntityRepository>()
        val stale = stage()
        runBlocking {
            val row = rows.get(calendarEventSpec, "E-1")!!
            // Saves the row with its current pid and lck values and a new location, so the row no
            // longer matches what the preview was staged against.
            rows.save(calendarEventSpec, JsonObject(mapOf("pid" to row["pid"]!!, "lck" to row["lck"]!!, "location" to JsonPrimitive("Lobby"))))
        }
        vm.answerPreview(stale, true)
        // Waits on both conditions, so the assertions read state after the answer round for this
        // preview has ended.
        until { vm.error != null && stale !in vm.answering }
        assertTrue(vm.error!!.startsWith("Someone else changed this"))
        // A refused confirm records no outcome, which leaves the preview card open to be answered
        // again.
        assertNull(vm.outcomes[stale])
    }
}

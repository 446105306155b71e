/*
 * Runs the assistant view model end to end: setup with a server key, stopping and clearing a turn,
 * keeping and managing a chat, and confirming a staged write. Each test calls opened() to build a
 * new app graph and wait for the first load. Most then call ready() to save a keyless setup before
 * prompting. ask() sets the draft, sends it and blocks until streaming ends. The
 * server.assistantKey system property changes what setup asks for, so it is cleared after every
 * test.
 */
package com.dratetor.gen2.ui.assistant

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.generated.entities.appUserSpec
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.Koin

/** The assistant's jobs through the app's graph (di/Modules.kt) and its view model, against the backend's stand-in. */
class AssistantJobsTest {
    /**
     * Set only inside opened(). Reading it earlier throws UninitializedPropertyAccessException,
     * and the repository lookup at the end of the write test depends on it.
     */
    private lateinit var koin: Koin

    private fun until(what: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!what()) delay(20) } }

    /** Ada signed in, with the screen opened. */
    private fun opened(): AssistantViewModel {
        koin = TestServer.app().koin
        return koin.get<AssistantViewModel>().also { it.start(); until { !it.loading } }
    }

    private fun AssistantViewModel.ask(prompt: String) {
        draft = prompt
        send()
        until { !streaming }
    }

    /**
     * Saves the same keyless setup the other assistant tests use, blocking until the save returns.
     */
    private fun AssistantViewModel.ready() = runBlocking { saveSetup("standin", null, null, null, null, false, true) }

    @AfterEach
    fun keyGone() {
        // Without this, a key set by one test would change the setupNeeded text that later tests
        // see.
        System.clearProperty("server.assistantKey")
    }

    @Test
    fun setUpKeepsAKeyAndListsModels() {
        // Set before opened(), so the first load already sees a server key and asks for a provider
        // and key instead of refusing to keep keys.
        System.setProperty("server.assistantKey", "server-secret")
        val vm = opened()
        assertEquals("Choose your AI provider and add your API key to start.", vm.setupNeeded)
        runBlocking { vm.saveSetup("standin", "stand-in-rules", null, null, "sk-test-abcdef123456", false, true) }
        assertNull(vm.setupNeeded)
        assertEquals("standin" to "stand-in-rules", vm.provider to vm.model)
        val setup = vm.settings!!.setups.single()
        assertTrue(setup.hasKey && setup.isDefault)
        // Lists the models of the named provider; this setup offers exactly one.
        assertEquals(listOf("stand-in-rules"), runBlocking { vm.models("standin") })
        // Deleting the only setup puts the screen back to needing setup and clears the chosen
        // provider.
        runBlocking { vm.deleteSetup("standin") }
        assertEquals("Choose your AI provider and add your API key to start.", vm.setupNeeded)
        assertNull(vm.provider)
    }

    @Test
    fun stopEndsTheTurnAndNewChatClearsTheScreen() {
        val vm = opened()
        vm.ready()
        vm.draft = "Show users named ben"
        vm.send()
        // Stop straight after send resets streaming and status at once, before any answer can
        // arrive.
        vm.stop()
        assertFalse(vm.streaming)
        assertNull(vm.status)
        // The half-second wait shows that nothing from the stopped turn is appended later; only
        // the question stays.
        runBlocking { delay(500) }
        assertEquals(listOf(ChatItem.Asked("Show users named ben")), vm.items)
        vm.newChat()
        assertTrue(vm.items.isEmpty())
        assertNull(vm.chatPid)
        // A message sent straight after Stop runs on, whenever the stopped turn ends.
        vm.draft = "Show users named ben"
        vm.send()
        vm.stop()
        vm.draft = "Show the schedule"
        vm.send()
        // 150 ms later the second turn still counts as streaming, because it waits behind the
        // stopped one.
        runBlocking { delay(150) }
        assertTrue(vm.streaming)
        // Lets the queued turn finish so it does not outlive the test.
        until { !vm.streaming }
    }

    @Test
    fun anAnswerIsKeptAsAChatThatOpensRenamesAndDeletes() {
        val vm = opened()
        vm.ready()
        vm.ask("Show users named ben")
        assertNull(vm.error)
        val pid = vm.chatPid!!
        val live = vm.items
        vm.newChat()
        vm.open(pid)
        until { vm.chatPid == pid && vm.items.size == live.size }
        // Answers are compared by their parts alone, so fields other than parts, such as provider
        // and model, need not match between the live and reloaded chat.
        assertEquals(live.map { if (it is ChatItem.Answer) it.parts else it }, vm.items.map { if (it is ChatItem.Answer) it.parts else it })
        vm.rename(pid, "  Ben  ")
        // The padded title is stored trimmed, and the open chat's title follows the rename.
        until { vm.chats.singleOrNull()?.title == "Ben" }
        assertEquals("Ben", vm.title)
        vm.delete(pid)
        // Deleting the open chat empties both the chat list and the current chat.
        until { vm.chats.isEmpty() && vm.chatPid == null }
        assertTrue(vm.items.isEmpty())
    }

    @Test
    fun withWriteAccessAStagedChangeIsMadeOnConfirm() {
        val vm = opened()
        vm.ready()
        runBlocking { vm.setChanges(true) }
        // setChanges(true) moves access to WRITE, which the prompt below needs to stage a change
        // instead of only reading.
        assertEquals("WRITE", vm.settings!!.access)
        vm.ask("set the username of ben in Users to benny")
        val previewId = (vm.items.last() as ChatItem.Answer).parts.filterIsInstance<Part.Call>().firstNotNullOf { it.result?.previewId }
        vm.answerPreview(previewId, true)
        until { previewId in vm.outcomes }
        assertEquals("Confirmed", vm.outcomes[previewId])
        // Confirming also appends a Noted item tied to the same preview.
        assertEquals(previewId, (vm.items.last() as ChatItem.Noted).previewId)
        // Reads the row back through the repository, to show the stored record changed and not
        // only the chat.
        assertEquals("benny", runBlocking { koin.get<EntityRepository>().get(appUserSpec, "U-BEN") }!!["username"]!!.jsonPrimitive.content)
    }
}

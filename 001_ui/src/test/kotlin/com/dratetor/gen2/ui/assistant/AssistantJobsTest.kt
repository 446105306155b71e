package com.dratetor.gen2.ui.assistant

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.AuthApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The assistant's jobs through its view model and [AssistantApi], against the backend's stand-in. */
class AssistantJobsTest {
    private fun until(what: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!what()) delay(20) } }

    /** Ada signed in, with the screen opened. */
    private fun opened(): AssistantViewModel {
        TestServer.fresh()
        val http = TestServer.client()
        // The session read hands out the XSRF cookie that the sign-in sends back.
        runBlocking { AuthApi(http).run { session(); signIn("ada@acme.test", "Ada-pass-1") } }
        return AssistantViewModel(AssistantApi(http)).also { it.start(); until { !it.loading } }
    }

    private fun AssistantViewModel.ask(prompt: String) {
        draft = prompt
        send()
        until { !streaming }
    }

    private fun AssistantViewModel.ready() = runBlocking { saveSetup("standin", null, null, null, null, false, true) }

    @AfterEach
    fun keyGone() {
        System.clearProperty("server.assistantKey")
    }

    @Test
    fun setUpKeepsTheKeyUnseenAndListsModels() {
        System.setProperty("server.assistantKey", "server-secret")
        val vm = opened()
        assertEquals("Choose your AI provider and add your API key to start.", vm.setupNeeded)
        runBlocking { vm.saveSetup("standin", "stand-in-rules", null, null, "sk-test-abcdef123456", false, true) }
        assertNull(vm.setupNeeded)
        assertEquals("standin" to "stand-in-rules", vm.provider to vm.model)
        val setup = vm.settings!!.setups.single()
        assertTrue(setup.hasKey && setup.isDefault)
        assertEquals("…3456", setup.keyHint)
        assertFalse("abcdef" in vm.settings.toString())
        assertEquals(listOf("stand-in-rules"), runBlocking { vm.models("standin") })
        runBlocking { vm.deleteSetup("standin") }
        assertEquals("Choose your AI provider and add your API key to start.", vm.setupNeeded)
        assertNull(vm.provider)
    }

    @Test
    fun sendStreamsTheAnswerWithItsToolCallsAndSavesTheChat() {
        val vm = opened()
        vm.ready()
        vm.ask("Show users named ben")
        assertNull(vm.error)
        val answer = vm.items.last() as ChatItem.Answer
        val calls = answer.parts.filterIsInstance<Part.Call>()
        assertEquals(listOf("list_screens", "search", "get"), calls.map { it.name })
        assertTrue(calls.all { it.result?.isError == false })
        assertTrue((answer.parts.last() as Part.Words).text.startsWith("**"))
        assertNotNull(vm.chatPid)
        until { vm.chats.any { it.pid == vm.chatPid } }
        assertEquals(vm.title, vm.chats.single().title)
    }

    @Test
    fun stopEndsTheTurnAndNewChatClearsTheScreen() {
        val vm = opened()
        vm.ready()
        vm.draft = "Show users named ben"
        vm.send()
        vm.stop()
        assertFalse(vm.streaming)
        assertNull(vm.status)
        runBlocking { delay(500) }
        assertEquals(listOf(ChatItem.Asked("Show users named ben")), vm.items)
        vm.newChat()
        assertTrue(vm.items.isEmpty())
        assertNull(vm.chatPid)
    }

    @Test
    fun pastChatsOpenRenameAndDelete() {
        val vm = opened()
        vm.ready()
        vm.ask("Show users named ben")
        val pid = vm.chatPid!!
        val live = vm.items
        vm.newChat()
        vm.open(pid)
        until { vm.chatPid == pid && vm.items.size == live.size }
        assertEquals(live.map { if (it is ChatItem.Answer) it.parts else it }, vm.items.map { if (it is ChatItem.Answer) it.parts else it })
        vm.rename(pid, "  Ben  ")
        until { vm.chats.singleOrNull()?.title == "Ben" }
        assertEquals("Ben", vm.title)
        vm.delete(pid)
        until { vm.chats.isEmpty() && vm.chatPid == null }
        assertTrue(vm.items.isEmpty())
    }

    @Test
    fun aChangeIsStagedOnlyWithWriteAccessAndMadeOnConfirm() {
        val vm = opened()
        vm.ready()
        vm.ask("set the username of ben in Users to benny")
        assertTrue((vm.items.last() as ChatItem.Answer).parts.none { it is Part.Call && it.result?.previewId != null })
        runBlocking { vm.setChanges(true) }
        assertEquals("WRITE", vm.settings!!.access)
        vm.ask("set the username of ben in Users to benny")
        val previewId = (vm.items.last() as ChatItem.Answer).parts.filterIsInstance<Part.Call>().firstNotNullOf { it.result?.previewId }
        vm.answerPreview(previewId, true)
        until { previewId in vm.outcomes }
        assertEquals("Confirmed", vm.outcomes[previewId])
        assertEquals(previewId, (vm.items.last() as ChatItem.Noted).previewId)
        vm.ask("Show users named benny")
        // One row now answers to the new name, so it is read in full.
        assertTrue((vm.items.last() as ChatItem.Answer).parts.filterIsInstance<Part.Words>().last().text.startsWith("**"))
    }
}

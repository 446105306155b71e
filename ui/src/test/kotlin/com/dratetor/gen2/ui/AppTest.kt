package com.dratetor.gen2.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.platform.DesktopWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin

@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class AppTest {
    private val email = hasSetTextAction() and hasText("Email address", substring = true)

    private fun ComposeUiTest.shown(matcher: SemanticsMatcher) =
        waitUntil(timeoutMillis = 20_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app against a fresh backend and signs Ada in through the sign-in page. */
    private fun ComposeUiTest.signIn() {
        TestServer.fresh()
        setContent { App() }
        shown(email)
        onNode(email).performTextInput("ada@acme.test")
        onNode(hasSetTextAction() and hasText("Password", substring = true)).performTextInput("Ada-pass-1")
        onNode(hasText("Sign in") and hasClickAction()).performClick()
        shown(hasContentDescription("Home"))
    }

    /**
     * Signs Ada in, opens My Details from the menu, then runs [test]. The harness clicks on the
     * test's thread, not the event thread, so a navigation's lifecycle check ("must be called on
     * the main thread") would throw half-way and leave an entry that the teardown cannot destroy.
     * That check takes Dispatchers.Main's thread as the main one, so here Main runs on whichever
     * thread calls it.
     */
    private fun navigating(test: suspend ComposeUiTest.() -> Unit) {
        Dispatchers.setMain(Dispatchers.Unconfined)
        try {
            runComposeUiTest {
                signIn()
                // Signing in closes the menu's sections; the first SETTINGS is the menu's.
                onAllNodesWithText("SETTINGS")[0].performClick()
                onAllNodesWithText("My Details")[0].performClick()
                shown(hasText("Personal Details"))
                test()
            }
        } finally {
            Dispatchers.resetMain()
        }
    }

    // App() starts the app's Koin unless one runs already; each test has its own, with no other
    // test's left over, nor the singles of another test's graph.
    @BeforeEach
    fun noKoin() {
        stopKoin()
        TestServer.graph().close()
    }

    @AfterEach
    fun endApp() {
        stopKoin()
        System.clearProperty("server.latest")
        System.clearProperty("server.minimum")
    }

    @Test
    fun signedOutShowsSignInAndSigningInShowsTheShellWithTheUnreadCount() = runComposeUiTest {
        signIn()
        // The account button counts Ada's two unread messages, and so does its menu.
        val account = hasContentDescription("2 unread messages", substring = true)
        shown(account)
        onNode(account).performClick()
        shown(hasText("Messages (2 new)"))
        onNodeWithText("Sign out").performClick()
        shown(email)
    }

    @Test
    fun aPressOnTheTextOfADialogIsTaken() = navigating {
        onNode(hasContentDescription("More")).performClick()
        onNodeWithText("History").performClick()
        val title = hasText("History of", substring = true)
        shown(title)
        // The dialog is laid out apart from the window, whose text is selectable: a press on its
        // text must not reach the window's selection. The press is placed in the window, where
        // the mouse is.
        val node = onNode(title).fetchSemanticsNode()
        val at = node.positionInWindow + Offset(node.size.width / 2f, node.size.height / 2f)
        onAllNodes(isRoot())[0].performMouseInput { moveTo(at); press(); release() }
        onNode(title).assertExists()
    }

    @Test
    fun aNewerBuildIsOfferedInTheAccountMenuAndARequiredOneTakesThePage() = runComposeUiTest {
        System.setProperty("server.latest", "0.2.0")
        signIn()
        val account = hasContentDescription("update available", substring = true)
        shown(account)
        onNode(account).performClick()
        shown(hasText("Update to 0.2.0"))

        System.setProperty("server.minimum", "0.2.0")
        onNodeWithText("Lock").performClick()
        // Any request now answers 426, which puts the update page in place of everything else.
        shown(hasText("Update TickTalk"))
    }

    @Test
    fun closingWithUnsavedEditsAsksFirst() = navigating {
        onNodeWithText("Personal Details").performClick()
        val first = hasSetTextAction() and hasText("First Name", substring = true)
        shown(first)
        assertFalse(DesktopWindow.wouldLoseWork())
        onNode(first).performTextInput("Q")
        assertTrue(DesktopWindow.wouldLoseWork())
        // Leaving asks too: kept, the edits stay; discarded, nothing is left to lose.
        onNode(hasContentDescription("Home")).performClick()
        onNodeWithText("Keep editing").performClick()
        assertTrue(DesktopWindow.wouldLoseWork())
        onNode(hasContentDescription("Home")).performClick()
        onNodeWithText("Discard").performClick()
        assertFalse(DesktopWindow.wouldLoseWork())
    }
}

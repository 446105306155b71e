package com.dratetor.gen2.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin

@OptIn(ExperimentalTestApi::class)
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

    // App() starts the app's Koin unless one runs already; each test has its own, with no other
    // test's left over.
    @BeforeEach
    fun noKoin() {
        stopKoin()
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
}

/*
 * Renders the assistant screen in a Compose UI test against a test-server app whose setup is saved
 * through AssistantApi before content is set, so the screen opens ready to chat. The test taps the
 * offered topic, sends it and waits up to ten seconds for the answer and its call description.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.koin.compose.KoinIsolatedContext

@OptIn(ExperimentalTestApi::class)
class AssistantScreenTest {
    @Test
    fun aTopicOfTheEmptyChatIsAskedAndAnswered() = runComposeUiTest {
        val app = TestServer.app()
        runBlocking { app.koin.get<AssistantApi>().saveSetup("standin", null, null, null, null, false, true) }
        // KoinIsolatedContext hands the composable this app's graph, not a global one.
        setContent { KoinIsolatedContext(app) { AssistantScreen(listOf("Users")) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Users").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Users").performClick()
        // Send is pressed without typing, so it relies on the topic click having filled the draft.
        onNodeWithText("Send").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("I found", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // "Searched Users" is the describeCall wording for a search call on that screen.
        onNodeWithText("Searched Users", substring = true).assertExists()
    }
}

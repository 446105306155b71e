package com.dratetor.gen2.ui.assistant

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.AuthApi
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.koin.compose.KoinApplication
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.koinConfiguration
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class AssistantScreenTest {
    @Test
    fun aTopicOfTheEmptyChatIsAskedAndAnswered() = runComposeUiTest {
        TestServer.fresh()
        val http = TestServer.client()
        val api = AssistantApi(http)
        runBlocking {
            AuthApi(http).run { session(); signIn("ada@acme.test", "Ada-pass-1") }
            api.saveSetup("standin", null, null, null, null, false, true)
        }
        setContent {
            KoinApplication(configuration = koinConfiguration { modules(module { single { api }; viewModel { AssistantViewModel(get()) } }) }) {
                AssistantScreen(listOf("Users"))
            }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Users").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Users").performClick()
        onNodeWithText("Send").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("I found", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Searched Users", substring = true).assertExists()
    }
}

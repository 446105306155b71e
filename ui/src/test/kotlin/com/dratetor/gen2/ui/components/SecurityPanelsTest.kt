/*
 * Drives the security panels of composite forms from start to finish. Each test resets and signs
 * in to the test server, builds the app's Koin graph, and opens a Users, Groups or Tenant form
 * with the screen components supplied as slots. It then acts through the UI and checks the outcome
 * by calling the server directly rather than reading the screen. Waits poll the semantics tree for
 * text and give up after ten seconds. The tenant test drives the main clock by hand, so it polls
 * through fetched instead of waitUntil.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.ConnectionsApi
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.composite.CompositeFormScreen
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.composite.LocalCompositeSlots
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.di.appModules
import com.dratetor.gen2.server.Mail
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.compose.KoinIsolatedContext
import org.koin.dsl.koinApplication

@OptIn(ExperimentalTestApi::class)
class SecurityPanelsTest {
    /**
     * Blocks until some node's text contains text, failing after ten seconds; because the match is
     * on a substring, a prefix such as "Screens (" is enough.
     */
    private fun ComposeUiTest.shown(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Ada of ACME opens [composite]'s form for [pid], with the app's own graph and components. */
    private fun ComposeUiTest.open(composite: String, pid: String): GraphQLClient {
        // The order matters: the server is reset and signed in before the graph is built, and the
        // graph's session store is refreshed before any content is set.
        TestServer.fresh()
        runBlocking { TestServer.signedIn() }
        val app = koinApplication { modules(appModules()) }
        val koin = app.koin
        runBlocking { koin.get<SessionStore>().refresh() }
        // The !! fails the test at once if the registry lacks the composite, while the root
        // entity's lookup is passed on as found.
        val spec = koin.get<CompositeRegistry>().find(composite)!!
        val root = koin.get<EntityRegistry>().find(spec.root)
        setContent {
            KoinIsolatedContext(app) {
                // screenComponents goes in through LocalCompositeSlots, so the form is composed
                // with these components in its slots.
                CompositionLocalProvider(LocalCompositeSlots provides screenComponents) {
                    CompositeFormScreen(spec, root, pid, false, {}, null, {})
                }
            }
        }
        // Returns the graph's GraphQLClient so that a test can read server state after acting
        // through the UI.
        return koin.get()
    }

    @Test
    fun anAccountIsMadeToUseTwoFactorsFromItsSecurityPanel() = runComposeUiTest {
        val graphql = open("Users", "U-BEN")
        shown("Two factors are not required of this account.")
        // The two-factor switch must be the only toggleable node; onNode fails the click if
        // several nodes match.
        onNode(isToggleable()).performClick()
        shown("This account must sign in with two factors.")
        // Reads the account's security straight from the server, so the switch's change must have
        // been stored, not only shown.
        assertTrue(runBlocking { accountSecurity(graphql, "U-BEN")!! }.accountRequired)
    }

    @Test
    fun aMembersConnectedAppIsDisconnectedFromTheirSecurityPanel() = runComposeUiTest {
        open("Users", "U-BEN")
        shown("Sheets helper: read and change")
        onNode(hasText("Disconnect…") and hasClickAction()).performScrollTo().performClick()
        shown("Sheets helper can no longer reach this company as them.")
        // Asks the connections API for member connections and expects none left for U-BEN.
        assertTrue(runBlocking { ConnectionsApi(TestServer.signedIn()).members() }!!.none { it.personPid == "U-BEN" })
    }

    @Test
    fun aGroupIsGrantedAScreenFromItsPermissionMatrix() = runComposeUiTest {
        val graphql = open("Groups", "G-ACME-STAFF")
        // Counts the group's screen links on the server; the count is taken before and after the
        // save so the test can expect exactly one more.
        fun links() = runBlocking {
            graphql.execute(
                "query Links(\$pid: ID!) { userGroup(pid: \$pid) { screenUserGroupLinks { pid level } } }",
                buildJsonObject { put("pid", "G-ACME-STAFF") },
            )["userGroup"]!!.jsonObject["screenUserGroupLinks"]!!.jsonArray.size
        }
        val before = links()
        // The permissions section starts collapsed.
        shown("Permissions")
        onNode(hasText("Permissions") and hasClickAction()).performClick()
        shown("Screens (")
        // The first box the group does not hold yet; the group's own two-factor switch is no box.
        val box = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox) and isOff() and isEnabled()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(box).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(box).onFirst().performClick()
        onNode(hasText("Save") and hasClickAction()).performClick()
        // An edit asks before it saves.
        shown("Save changes?")
        onAllNodes(hasText("Save") and hasClickAction()).onLast().performClick()
        // Polls the server until one more link exists, because the save finishes after the click
        // returns.
        waitUntil(timeoutMillis = 10_000) { links() == before + 1 }
    }

    /** Waits in real time, drawing frames, for what the panel's own effects fetch. */
    private fun ComposeUiTest.fetched(done: () -> Boolean) {
        // Sleeps in real time and then advances the paused main clock by one frame on each loop,
        // so the panel's fetches can finish while the test drives the clock; it throws after ten
        // seconds.
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "not fetched in time" }
            Thread.sleep(20)
            mainClock.advanceTimeByFrame()
        }
    }

    private fun ComposeUiTest.fetched(text: String) = fetched { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aTenantIsErasedByItsFounderWithAnEmailedCode() = runComposeUiTest {
        // From here the clock moves only when the test advances it, so every wait in this test
        // goes through fetched.
        mainClock.autoAdvance = false
        val graphql = open("Tenant", "T-NORTH")
        fetched("Deletes ACME-NORTH")
        onNode(hasText("Delete tenant") and hasClickAction()).performScrollTo().performClick()
        fetched("for good?")
        onNode(hasText("Type ACME-NORTH to confirm")).performTextInput("ACME-NORTH")
        onNode(hasText("Send code") and hasClickAction()).performClick()
        fetched("Code from your email")
        // The code is read from the mail the server recorded for the signed-in user, so Send code
        // must have run first.
        onNode(hasText("Code from your email")).performTextInput(Mail.lastCode("ada@acme.test")!!)
        onNode(hasText("Delete") and hasClickAction()).performClick()
        fetched("Acme North is erased.")
        // A null tenant in the query result shows that T-NORTH no longer exists on the server.
        assertTrue(runBlocking { graphql.execute("query { tenant(pid: \"T-NORTH\") { pid } }", buildJsonObject {}) }["tenant"] is JsonNull)
    }
}

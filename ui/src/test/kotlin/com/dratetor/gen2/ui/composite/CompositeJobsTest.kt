/*
 * Exercises the composite tenant form through the app's Koin graph. One test drives the list and
 * form screens in Compose, switching between them through an opened pid held in snapshot state.
 * The other drives the form's controller directly along the save path: values are set, save is
 * checked, the save is confirmed, and a fresh controller reads the stored tree back. The history
 * reader then lists the save's entities and their new values.
 */
package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.MainDispatcher
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.data.CompositeHistory
import com.dratetor.gen2.ui.data.HistoryReader
import com.dratetor.gen2.ui.generated.composites.tenantComposite
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.koin.compose.KoinIsolatedContext
import org.koin.core.parameter.parametersOf

/** The composite jobs through the app's own graph (di/Modules.kt), against the backend's stand-in. */
@OptIn(ExperimentalTestApi::class)
@ExtendWith(MainDispatcher::class)
class CompositeJobsTest {
    private val spec = tenantComposite
    /**
     * soho is the root's child at path "soho", and contact is soho's only child; single throws if
     * either is missing or if soho gains another child.
     */
    private val soho = spec.node.children.single { it.path == "soho" }
    private val contact = soho.children.single()

    /**
     * The match is on the exact text, not a substring, so "ACME" does not match "ACME-NORTH".
     */
    private fun ComposeUiTest.shown(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theListOpensARecordWhoseFormReadsItsPartsAndDiscardsEditsOnlyWhenAsked() = runComposeUiTest {
        val app = TestServer.app()
        val root = app.koin.get<EntityRegistry>().find(spec.root)!!
        // Setting opened recomposes the content and swaps the list for that pid's form; the form's
        // close callback sets it back to null.
        var opened by mutableStateOf<String?>(null)
        var newAsked = false
        setContent {
            KoinIsolatedContext(app) {
                val pid = opened
                // The list's open callback sets opened, and its new callback only records that it
                // was called.
                if (pid == null) CompositeListScreen(spec, root, { opened = it }, { newAsked = true })
                else CompositeFormScreen(spec, root, pid, false, {}, { opened = null }, {})
            }
        }
        shown("ACME-NORTH")
        onNodeWithText("New Tenant").performClick()
        assertTrue(newAsked)
        onNodeWithText("ACME-NORTH").performClick()
        // The root's row (its parent tenant's code), then its business details and their contact,
        // each read by its own part once opened.
        shown("ACME")
        // Each title is clicked through a node with a click action, after waiting for the title to
        // appear.
        for (part in listOf("Business Details", "Contact Details")) {
            shown(part)
            onNode(hasText(part) and hasClickAction()).performClick()
        }
        shown("Acme North")
        shown("office@acme-north.test")
        // The field is found by its current text together with a set-text action, so a plain text
        // node showing the same words is not chosen.
        onNode(hasText("Acme North") and hasSetTextAction()).performTextReplacement("Acme Nord")
        // Cancel with an unsaved edit asks first; Keep editing keeps the changed value, and only a
        // later Discard closes the form through its close callback.
        onNodeWithText("Cancel").performClick()
        shown("Discard unsaved changes?")
        onNodeWithText("Keep editing").performClick()
        shown("Acme Nord")
        onNodeWithText("Cancel").performClick()
        onNodeWithText("Discard").performClick()
        // The close callback set opened back to null, which shows the form was dismissed.
        waitUntil(timeoutMillis = 10_000) { opened == null }
    }

    @Test
    fun nestedPartsSaveOnceCheckedAndConfirmedAndShowInTheHistory() = runBlocking {
        val koin = TestServer.app().koin
        // Each call builds a new view model for T-ACME and waits until the contact part is
        // populated, so values read next are present.
        suspend fun open() = koin.get<CompositeFormViewModel> { parametersOf(spec, "T-ACME", false, null) }.controller.also { form ->
            withTimeout(10_000) { form.uiState.first { it.populated[contact.path] != null } }
        }
        val form = open()
        assertEquals("office@acme.test", form.uiState.value.tree.value("soho.contLoc.email"))
        // The linked business details are edited in place; a new contact replaces the linked one.
        form.onValue(soho, soho.fields.single { it.name == "busName" }, "Acme Group")
        // CREATE mode on contact saves a new contact in place of the linked one, so its required
        // fields are checked.
        form.choose(contact, NodeMode.CREATE)
        // This first save is blocked by validation: no confirm step opens, and the problem is
        // keyed by the field's full path.
        form.save()
        val blocked = form.uiState.value
        assertEquals("Contact Name is required" to "One field needs attention. Look for it marked in red below.", blocked.problems["soho.contLoc.name"] to blocked.message)
        assertFalse(blocked.confirmingSave)
        form.onValue(contact, contact.fields.single { it.name == "name" }, "Front desk")
        // With the name filled, the save passes its checks and waits for confirmation; nothing is
        // written until confirmSave.
        form.save()
        assertTrue(form.uiState.value.confirmingSave)
        form.confirmSave()
        withTimeout(10_000) { form.uiState.first { it.saved } }

        val reread = open()
        val tree = reread.uiState.value.tree
        assertEquals("Acme Group" to "Front desk", tree.value("soho.busName") to tree.value("soho.contLoc.name"))
        // The new contact's pid is read from the linked record in the reread tree and must differ
        // from the previously linked L-T-ACME.
        val created = tree.linked.getValue(contact.path).pid()!!
        assertNotEquals("L-T-ACME", created)

        // The form's history: the root, its business details and the new contact, in one save by Ada.
        val history = mutableStateOf<CompositeHistory?>(null)
        // Fills history for the root; the rows list the root, its business details and the new
        // contact, in that order.
        updateHistory(reread, reread.root, history)
        assertEquals(listOf("T-ACME", "S-T-ACME", created), history.value!!.rows.map { it.pid })
        val reader = koin.get<HistoryReader>()
        // Takes the first save that saves returns; its actor is checked, and its transaction's
        // details must hold both new values.
        val save = reader.saves(history.value!!.rows).first.first()
        assertEquals("ada", save.actor)
        val changes = reader.details(save.txn, history.value!!.entities).flatMap { r -> r.changes.map { r.entity to it.newValue } }
        assertTrue(changes.containsAll(listOf("Soho" to "Acme Group", "ContactLocation" to "Front desk")), changes.toString())
    }
}

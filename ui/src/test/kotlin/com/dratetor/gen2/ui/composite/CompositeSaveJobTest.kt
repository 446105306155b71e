/*
 * Saves a group's composite form with one member added and one permission line struck. It then
 * opens a fresh form and checks the stored members and line count.
 */
package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.MainDispatcher
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.generated.composites.groupsComposite
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.koin.core.parameter.parametersOf

/** A composite form's link set and lines saved through the app's graph, against the backend's stand-in. */
@ExtendWith(MainDispatcher::class)
class CompositeSaveJobTest {
    private val spec = groupsComposite
    private val members = spec.node.children.single { it.presentation == Presentation.LINKS }
    private val grid = spec.node.children.single { it.presentation == Presentation.LINES }

    @Test
    fun groupSaveReplacesItsMembersAndPermissionLines() = runBlocking {
        val koin = TestServer.app().koin
        // Waits until opening is over and both the lines grid and the member set are loaded, so
        // the tree read next holds both parts.
        suspend fun open() = koin.get<CompositeFormViewModel> { parametersOf(spec, "G-ACME-STAFF", false, null) }.controller.also { form ->
            withTimeout(10_000) { form.uiState.first { !it.opening && it.tree.lines[grid.path] != null && it.tree.sets[members.path] != null } }
        }
        val form = open()
        val loaded = form.uiState.value.tree
        // Passes the whole member list, the loaded members plus U-ADA, so the reread set must hold
        // all three.
        form.onSet(members, loaded.sets.getValue(members.path) + buildJsonObject { put("pid", "U-ADA") })
        // Strikes the first line by its row key; after the save the reread grid has one row fewer.
        form.strike(grid, loaded.lines.getValue(grid.path).rows.first().key)
        form.save()
        // save only asks; confirmSave starts the write, and saved becomes true once it has
        // finished.
        form.confirmSave()
        withTimeout(10_000) { form.uiState.first { it.saved } }

        val reread = open().uiState.value.tree
        assertEquals(setOf("U-ADA", "U-BEN", "U-DEE"), reread.sets.getValue(members.path).map { it.pid() }.toSet())
        assertEquals(loaded.lines.getValue(grid.path).rows.size - 1, reread.lines.getValue(grid.path).rows.size)
    }
}

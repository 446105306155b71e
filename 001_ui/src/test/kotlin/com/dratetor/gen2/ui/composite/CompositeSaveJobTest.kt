package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.generated.composites.groupsComposite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** A composite form's link set and lines saved through its controller, against the backend's stand-in. */
class CompositeSaveJobTest {
    private val spec = groupsComposite
    private val members = spec.node.children.single { it.presentation == Presentation.LINKS }
    private val grid = spec.node.children.single { it.presentation == Presentation.LINES }

    @Test
    fun groupSaveReplacesItsMembersAndPermissionLines() = runBlocking {
        TestServer.fresh()
        val graphql = GraphQLClient(TestServer.signedIn())
        val scope = CoroutineScope(Dispatchers.IO)
        suspend fun open() = CompositeFormController(spec, spec.node, "G-ACME-STAFF", graphql, scope, "ACME", null, CurrentUser("U-ADA", "ada")).also { form ->
            withTimeout(10_000) { form.uiState.first { !it.opening && it.tree.lines[grid.path] != null && it.tree.sets[members.path] != null } }
        }
        try {
            val form = open()
            val loaded = form.uiState.value.tree
            form.onSet(members, loaded.sets.getValue(members.path) + buildJsonObject { put("pid", "U-ADA") })
            form.strike(grid, loaded.lines.getValue(grid.path).rows.first().key)
            form.save()
            form.confirmSave()
            withTimeout(10_000) { form.uiState.first { it.saved } }

            val reread = open().uiState.value.tree
            assertEquals(setOf("U-ADA", "U-BEN", "U-DEE"), reread.sets.getValue(members.path).map { it.pid() }.toSet())
            assertEquals(loaded.lines.getValue(grid.path).rows.size - 1, reread.lines.getValue(grid.path).rows.size)
        } finally {
            scope.cancel()
        }
    }
}

package com.dratetor.gen2.ui.sphere

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.generated.entitySpecs
import com.dratetor.gen2.ui.generated.menuSpec
import com.dratetor.gen2.ui.generated.sphereSpec
import com.dratetor.gen2.ui.menu.OfferedMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Walking the tenant's sphere through the app's own controller and graph, against the backend's stand-in. */
@OptIn(DelicateCoroutinesApi::class)
class SphereJobsTest {
    /** Ada of ACME signed in, and the graph's client and host that the shell would hand the screen. */
    private fun job(block: suspend (SphereController) -> Unit) = newSingleThreadContext("sphere").use { thread ->
        runBlocking(thread) {
            remembered = null
            val koin = TestServer.app().koin
            val scope = CoroutineScope(SupervisorJob() + thread)
            try {
                val session = koin.get<SessionStore>().session.value!!
                val offered = OfferedMenu(menuSpec, entitySpecs, session)
                val host = SphereHost(
                    session.checkpoints, offered.composites.map { it.name }, offered.tables.map { it.name },
                    session.tenantCode.orEmpty(), session.pid.orEmpty(), { _, _ -> }, { true },
                )
                withTimeout(20_000) { block(SphereController(sphereSpec!!, koin.get(), scope, host)) }
            } finally {
                scope.cancel()
            }
        }
    }

    private suspend fun until(test: () -> Boolean) {
        while (!test()) delay(10)
    }

    private suspend fun SphereController.settled(): LayerState {
        until { !focus.loading }
        assertNull(focus.error)
        return focus
    }

    @Test
    fun theTenantShowsItsTablesAndATableItsRows() = job { sphere ->
        val tenant = sphere.settled()
        assertEquals("ACME", tenant.hub.text)
        val users = tenant.items.first { it.entity == "AppUser" }
        // Only ACME's people are counted: ada, ben and dee.
        assertEquals(3, users.count)
        sphere.expand(NodeRef(tenant.id, users.key))
        val table = sphere.settled()
        assertEquals(NodeKind.TABLE, table.kind)
        assertEquals(listOf("ada", "ben", "dee"), table.items.map { it.text }.sorted())
        sphere.update(table.id) { it.copy(query = it.query.copy(search = "be")) }
        // The new search is fetched by a load of its own, which marks the level loading first.
        yield()
        assertEquals(listOf("ben"), sphere.settled().items.map { it.text })
    }

    @Test
    fun aRowShowsWhatItLinksToAndItsDetailsThenStepsBack() = job { sphere ->
        val tenant = sphere.settled()
        sphere.expand(NodeRef(tenant.id, tenant.items.first { it.entity == "UserGroup" }.key))
        val groups = sphere.settled()
        val staff = groups.items.first { it.text == "STAFF" }
        sphere.expand(NodeRef(groups.id, staff.key))
        val row = sphere.settled()
        assertEquals(NodeKind.ROW, row.kind)
        // The group's members come through the many-to-many link.
        assertEquals(listOf("ben", "dee"), row.items.filter { it.link == "appusers" }.map { it.text }.sorted())
        // Drilling into a row opens its card, with the detail columns read for it.
        until { sphere.details?.loading == false }
        assertTrue(sphere.details!!.rows.contains("Name" to "Staff"))
        assertEquals("G-ACME-STAFF", sphere.details!!.node.pid)

        assertTrue(sphere.stepBack())
        assertNull(sphere.details)
        assertTrue(sphere.stepBack())
        assertEquals(2, sphere.trail.size)
        sphere.walkBack(0)
        assertEquals(listOf(tenant.id), sphere.trail.map { it.id })
    }
}

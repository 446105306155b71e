package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.generated.composites.groupsComposite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A composite form against the backend's stand-in: open a group, read its parts, edit, save. */
class CompositeJobTest {
    @Test
    fun aGroupOpensWithItsPartsSavesAnEditAndAStaleCopyIsRefused() = runBlocking {
        TestServer.fresh()
        val http = createHttpClient(SessionSignals(), RequestActivity())
        val auth = AuthApi(http)
        // As at start: the session read hands out the request token, then sign-in.
        auth.session()
        auth.signIn("ada@acme.test", "Ada-pass-1")
        val session = auth.session()
        val graphql = GraphQLClient(http)
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val spec = groupsComposite
            val held = session.checkpoints.toSet()
            fun open() = CompositeFormController(
                spec, restrictToAccess(spec.node, { it in held }), "G-ACME-STAFF", graphql, scope,
                session.tenantCode, session.timeZone, CurrentUser(session.pid.orEmpty(), session.username.orEmpty()),
            )
            val form = open()
            val stale = open()
            val members = spec.node.children.first { it.links != null }
            // The root, then its link set, are read once the record is open.
            val read = withTimeout(10_000) {
                form.uiState.first { it.rootPopulated == "G-ACME-STAFF" && members.path in it.tree.sets }
            }
            assertEquals("Staff", read.tree.value("name"))
            assertEquals(listOf("U-BEN", "U-DEE"), read.tree.sets.getValue(members.path).map { it["pid"]!!.jsonPrimitive.content })
            withTimeout(10_000) { stale.uiState.first { it.rootPopulated == "G-ACME-STAFF" } }

            form.onValue(spec.node, spec.node.fields.first { it.name == "name" }, "Staff and helpers")
            form.save()
            // An edit of a stored record asks first.
            assertTrue(form.uiState.value.confirmingSave)
            form.confirmSave()
            withTimeout(10_000) { form.uiState.first { it.saved && !it.busy } }
            val stored = graphql.execute(spec.documents.get, buildJsonObject { put("pid", "G-ACME-STAFF") })[spec.documents.getField] as JsonObject
            assertEquals("Staff and helpers", stored["name"]!!.jsonPrimitive.content)

            // The second copy still holds the old lock, so its save is refused with the server's words.
            stale.onValue(spec.node, spec.node.fields.first { it.name == "name" }, "Everyone")
            stale.save()
            stale.confirmSave()
            val refused = withTimeout(10_000) { stale.uiState.first { !it.busy && it.message != null } }
            assertTrue(refused.message!!.startsWith("Someone else changed this"), refused.message)
        } finally {
            scope.cancel()
        }
    }
}

package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.server.Mail
import com.dratetor.gen2.server.Totp
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.generated.entitySpecs
import com.dratetor.gen2.ui.generated.menuSpec
import com.dratetor.gen2.ui.menu.OfferedMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Sign-in, second factor, tenant choice, lock and sign-out through AuthApi and SessionStore, against the backend's stand-in. */
class SessionJobTest {
    private val signals = SessionSignals()
    private val auth = AuthApi(TestServer.client(signals))
    private val scope = CoroutineScope(Dispatchers.IO)
    private val sessions = SessionStore(auth, signals, scope, null)

    init { TestServer.fresh() }

    @AfterEach
    fun stop() = scope.cancel()

    private suspend fun failure(call: suspend () -> Unit): ServerException =
        runCatching { call() }.exceptionOrNull() as? ServerException ?: error("no ServerException")

    private suspend fun signInAda() {
        sessions.refresh()
        sessions.signedIn(auth.signIn("ada@acme.test", "Ada-pass-1").session!!)
    }

    @Test
    fun adminSignsInAndIsOfferedEveryScreen() = runBlocking {
        sessions.refresh()
        assertFalse(sessions.session.value!!.authenticated)
        val refused = failure { auth.signIn("ada@acme.test", "wrong") }
        assertEquals(401, refused.status)
        assertTrue("do not match" in refused.message!!)
        signInAda()
        val offered = OfferedMenu(menuSpec, entitySpecs, sessions.session.value)
        assertEquals(menuSpec.screens, offered.composites)
        assertEquals(entitySpecs.size, offered.tables.size)
    }

    @Test
    fun secondFactorByAuthenticatorAppOrMailedCode() = runBlocking {
        sessions.refresh()
        val asked = auth.signIn("cy@globex.test", "Cy-pass-1")
        assertEquals("SECOND_FACTOR" to listOf("APP", "EMAIL"), asked.next to asked.methods)
        assertEquals(400, failure { auth.signInCode("12345678") }.status)
        assertEquals("cy", auth.signInCode(Totp.code("JBSWY3DPEHPK3PXP")).session!!.username)

        assertEquals(listOf("EMAIL"), auth.signIn("dee@acme.test", "Dee-pass-1").methods)
        assertEquals("dee", auth.signInCode(Mail.lastCode("dee@acme.test")!!).session!!.username)
    }

    @Test
    fun userOfTwoTenantsChoosesOne() = runBlocking {
        sessions.refresh()
        val choice = auth.signIn("ben@acme.test", "Ben-pass-1")
        assertEquals(listOf("ACME", "GLOBEX"), choice.tenantCodes)
        assertFalse(choice.authenticated)
        assertEquals("GLOBEX", auth.signIn("ben@acme.test", "Ben-pass-1", "GLOBEX").session!!.tenantCode)
    }

    @Test
    fun lockedSessionRefusesCallsUntilUnlockedWithThePassword() = runBlocking {
        signInAda()
        sessions.lock()
        withTimeout(5_000) { while (!auth.session().locked) delay(20) }
        assertEquals(423, failure { auth.signInSecurity() }.status)
        failure { sessions.unlock("wrong") }
        assertTrue(sessions.session.value!!.locked)
        sessions.unlock("Ada-pass-1")
        assertFalse(sessions.session.value!!.locked)
        assertEquals("ada", auth.signInSecurity().username)
    }

    @Test
    fun signOutEndsTheSession() = runBlocking {
        signInAda()
        sessions.signOut()
        assertFalse(sessions.session.value!!.authenticated)
        assertEquals(401, failure { auth.signInSecurity() }.status)
    }
}

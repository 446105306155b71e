/*
 * Exercises the account flows end to end through the app graph: password and second-factor sign-in
 * via SignInViewModel, choosing a tenant, password reset, the sign-in security dialog's helpers,
 * connected apps and the lock screen. Each instance calls TestServer.fresh() before building its
 * graph, then refreshes SessionStore once, so session holds a value before any step. Dialog
 * helpers are called directly with plain MutableState holders in place of the screen's state, then
 * their values are asserted.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.dratetor.gen2.server.Mail
import com.dratetor.gen2.server.Totp
import com.dratetor.gen2.ui.MainDispatcher
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.generated.entitySpecs
import com.dratetor.gen2.ui.generated.menuSpec
import com.dratetor.gen2.ui.lock.LockViewModel
import com.dratetor.gen2.ui.menu.OfferedMenu
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

/** The account jobs through the app's graph (di/Modules.kt): SignInViewModel, LockViewModel, SessionStore and the
 *  sign-in security and connected apps helpers, against the backend's stand-in. */
@ExtendWith(MainDispatcher::class)
class AccountJobsTest {
    /**
     * Tests here change stored accounts (passwords, emails, connections), and every instance
     * starts from its own TestServer.fresh() call.
     */
    private val koin = run { TestServer.fresh(); TestServer.graph().koin }
    private val auth: AuthApi = koin.get()
    private val sessions: SessionStore = koin.get()
    private val vm: SignInViewModel = koin.get()
    /**
     * Reads the latest session on each access, and fails with a NullPointerException if none has
     * been loaded.
     */
    private val session get() = sessions.session.value!!

    init {
        // Blocks until the first refresh is back, so session is non-null before any test reads it.
        runBlocking { sessions.refresh() }
    }

    private fun until(what: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!what()) delay(20) } }

    /**
     * Returns the ServerException the call throws. Success, or any other exception, fails the test
     * through error().
     */
    private fun failure(call: suspend () -> Unit): ServerException =
        runBlocking { runCatching { call() }.exceptionOrNull() as? ServerException ?: error("no ServerException") }

    /** Signs in through the sign-in screen's view model and answers its state once the call is back. */
    private fun signIn(email: String, password: String): SignInUiState {
        vm.onEmail(email)
        vm.onPassword(password)
        vm.signIn()
        return settled()
    }

    private fun settled(): SignInUiState {
        // Waits for busy to clear, so the returned state reflects the finished call.
        until { !vm.uiState.value.busy }
        return vm.uiState.value
    }

    private fun code(code: String): SignInUiState {
        vm.onCode(code)
        vm.submitCode()
        return settled()
    }

    @Test
    fun adminSignsInAndIsOfferedEveryScreen() {
        assertFalse(session.authenticated)
        // A wrong password reports an error containing "do not match".
        assertTrue("do not match" in signIn("ada@acme.test", "wrong").error!!)
        // Sign-in with no second factor leaves the state equal to a fresh default one.
        assertEquals(SignInUiState(), signIn("ada@acme.test", "Ada-pass-1"))
        val offered = OfferedMenu(menuSpec, entitySpecs, session)
        // For this admin session every composite screen and every table is offered.
        assertEquals(menuSpec.screens, offered.composites)
        assertEquals(entitySpecs.size, offered.tables.size)
    }

    @Test
    fun secondFactorByAuthenticatorAppOrMailedCode() {
        val asked = signIn("cy@globex.test", "Cy-pass-1")
        // This account is offered both authenticator-app and mailed codes.
        assertEquals(SignInStep.CODE to listOf("APP", "EMAIL"), asked.step to asked.methods)
        assertEquals("That code is not right. Try again.", code("12345678").error)
        // Totp.code computes the current code from the account's authenticator secret, so this
        // code is accepted.
        code(Totp.code("JBSWY3DPEHPK3PXP"))
        assertEquals("cy", session.username)

        signIn("cy@globex.test", "Cy-pass-1")
        vm.emailCode()
        // emailCode mails a code and reports the address masked in sentTo.
        assertEquals("c***@globex.test", settled().sentTo)
        // Mail.lastCode reads the code last mailed to that address.
        code(Mail.lastCode("cy@globex.test")!!)
        assertTrue(session.authenticated)

        assertEquals(listOf("EMAIL"), signIn("dee@acme.test", "Dee-pass-1").methods)
        // Four wrong codes in a row still leave the code step open.
        repeat(4) { code("000000") }
        // The fifth wrong code ends the sign-in: back to the password step with the server's word.
        assertEquals(SignInStep.PASSWORD to "Too many wrong codes. Sign in again.", code("000000").let { it.step to it.error })
    }

    @Test
    fun userOfTwoTenantsChoosesOne() {
        val choice = signIn("ben@acme.test", "Ben-pass-1")
        assertEquals(SignInStep.TENANT to listOf("ACME", "GLOBEX"), choice.step to choice.tenantCodes)
        // Continues from the TENANT step with the chosen code, using the email and password
        // already entered.
        vm.signIn("GLOBEX")
        settled()
        assertEquals("GLOBEX", session.tenantCode)
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() = runBlocking {
        val nav = AccountNavigator(null)
        // The padded email is trimmed before the route to the reset step is built.
        forgotPasswordSubmit(auth, nav, mutableStateOf(" ada@acme.test "))
        assertEquals(emailRoute("reset", "ada@acme.test"), nav.route)
        val code = mutableStateOf(Mail.lastCode("ada@acme.test")!!)
        // A wrong code is refused with the server's message, and the mailed code remains usable
        // for the next call.
        assertEquals("That code is not right or has expired.", failure { resetPasswordSubmit(auth, nav, mutableStateOf("ada@acme.test"), mutableStateOf("1"), mutableStateOf("New-pass-1")) }.message)
        resetPasswordSubmit(auth, nav, mutableStateOf("ada@acme.test"), code, mutableStateOf("New-pass-1"))
        assertEquals(signInRoute(), nav.route)
        // Once reset, the old password no longer signs in.
        assertTrue(signIn("ada@acme.test", "Ada-pass-1").error != null)
        signIn("ada@acme.test", "New-pass-1")
        assertTrue(session.authenticated)
    }

    @Test
    fun authenticatorSetUpAndRemovalAfterConfirmingItIsYouAndEmailChange() = runBlocking {
        signIn("ada@acme.test", "Ada-pass-1")
        // The sign-in security dialog's states and its helpers, as its buttons call them.
        val task = mutableStateOf<SecurityTask>(SecurityTask.None)
        val typed = mutableStateOf("x")
        val (done, error) = mutableStateOf("") to mutableStateOf("")
        val security = mutableStateOf(SignInSecurity())
        // beginScan moves task to Scan, holding an otpauth URI that contains the secret.
        beginScan(auth, typed, task)
        val start = (task.value as SecurityTask.Scan).start
        assertTrue(start.uri.startsWith("otpauth://totp/") && start.secret in start.uri)
        // Surrounding spaces around the typed code are tolerated by finishScan.
        typed.value = " ${Totp.code(start.secret)} "
        finishScan(auth, typed, task, done, security, error)
        assertTrue(security.value.authenticator)

        // Removing it asks to confirm it is you first, by a mailed code.
        assertTrue(needsConfirmation(failure { remove(auth, task, done, security, error) }))
        // sendConfirmCode reports the masked address the code went to.
        assertTrue("a***@acme.test" in auth.sendConfirmCode().message)
        assertEquals("That code is not right. Try again.", failure { auth.confirmItIsYou("000000") }.message)
        auth.confirmItIsYou(Mail.lastCode("ada@acme.test")!!)
        remove(auth, task, done, security, error)
        assertFalse(security.value.authenticator)

        // Changing the email requires the current password; a wrong one is refused before any code
        // is sent.
        assertEquals("That password is not right.", failure { sendEmailChange(auth, "ada@new.test", "wrong", typed, task) }.message)
        sendEmailChange(auth, " ada@new.test ", "Ada-pass-1", typed, task)
        // task moves to Email with the address the code was sent to, trimmed.
        assertEquals("We emailed a code to ada@new.test.", (task.value as SecurityTask.Email).codeSentTo)
        typed.value = Mail.lastCode("ada@new.test")!!
        var changed = false
        // finishEmail runs the callback once the new address is confirmed, and updates the email
        // in security.
        finishEmail(auth, { changed = true }, typed, task, done, security, error)
        assertEquals("ada@new.test" to true, security.value.email to changed)
    }

    @Test
    fun connectedAppsAreListedAndDisconnected() = runBlocking {
        signIn("ada@acme.test", "Ada-pass-1")
        val api: ConnectionsApi = koin.get()
        // Holders the disconnect helpers write to; only error is asserted below.
        val (busy, version) = mutableStateOf(true) to mutableIntStateOf(0)
        val (done, error) = mutableStateOf<String?>(null) to mutableStateOf<String?>(null)
        val mine = api.mine().single()
        val member = api.members()!!.single()
        assertEquals("Notes assistant" to "ben", mine.app to member.person)
        // The company-wide disconnect removes the member's connection from the members list.
        disconnectCompany(api, member, mutableStateOf(null), busy, version)
        assertEquals(emptyList<Connection>(), api.members())
        disconnectConnection(api, mine, done, version, error, busy)
        assertEquals(emptyList<Connection>(), api.mine())
        // A second disconnect of the same connection is reported through error instead of
        // throwing.
        disconnectConnection(api, mine, done, version, error, busy)
        assertEquals("That connection has already ended.", error.value)
    }

    @Test
    fun lockedSessionOpensOnlyWithThePassword() {
        signIn("ada@acme.test", "Ada-pass-1")
        sessions.lock()
        // The lock is held on the server, so this waits until the server's session reports it.
        until { runBlocking { auth.session().locked } }
        // While locked, the sign-in security call is refused with status 423.
        assertEquals(423, failure { auth.signInSecurity() }.status)
        val lock: LockViewModel = koin.get()
        lock.onPassword("wrong")
        lock.unlock()
        until { !lock.uiState.value.busy }
        assertEquals("That password is not right.", lock.uiState.value.error)
        // A wrong password leaves the session locked.
        assertTrue(session.locked)
        lock.onPassword("Ada-pass-1")
        lock.unlock()
        until { !session.locked }
        assertEquals("ada", runBlocking { auth.signInSecurity() }.username)

        // Idle past the server's limit, the lock can only be left by signing in again.
        sessions.lock()
        until { runBlocking { auth.session().locked } }
        // Zeroing seen on every backend session is what puts them past the idle limit here.
        TestServer.backend.sessions.values.forEach { it.seen = 0 }
        lock.onPassword("Ada-pass-1")
        lock.unlock()
        until { !lock.uiState.value.busy }
        // Even the right password cannot unlock now; signInError asks for a fresh sign-in.
        assertEquals("You are signed out. Sign in again.", lock.uiState.value.signInError)
    }

    @Test
    fun lockCountdownEndsTheSessionAndRestartSignsOut() {
        signIn("ada@acme.test", "Ada-pass-1")
        sessions.lock()
        val lock: LockViewModel = koin.get()
        // expireNow ends the countdown at once instead of waiting for it.
        lock.expireNow()
        assertEquals("Your session has ended. Sign in again to carry on.", lock.uiState.value.signInError)
        // restart signs out. After that, protected calls get 401 and the sign-in message is
        // cleared.
        lock.restart()
        until { !session.authenticated }
        assertEquals(401, failure { auth.signInSecurity() }.status)
        assertNull(lock.uiState.value.signInError)
    }
}

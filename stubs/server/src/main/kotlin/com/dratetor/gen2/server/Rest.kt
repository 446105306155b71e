// The backend's stand-in: the REST calls of the app — every api/auth/* call the desktop build
// reaches, connected AI apps, tenant erasure, and the legal and downloads files.
package com.dratetor.gen2.server

import com.dratetor.gen2.ui.auth.AuthenticatorStart
import com.dratetor.gen2.ui.auth.ConnectedCompany
import com.dratetor.gen2.ui.auth.Connection
import com.dratetor.gen2.ui.auth.ErasureStatus
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.auth.SignInResult
import com.dratetor.gen2.ui.auth.SignInSecurity
import com.dratetor.gen2.ui.auth.TwoFactorReason
import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant

private const val CONFIRM_FIRST = "Confirm it is you first."
private const val WRONG_CODE = "That code is not right. Try again."

private fun signInReply(result: SignInResult) = Reply(200, encode(SignInResult.serializer(), result))

/** "a***@example.com": where a code went, without showing the whole address. */
private fun masked(email: String): String = email.substringBefore('@').take(1) + "***@" + email.substringAfter('@')

/** Why [user] must pass a second factor in [tenant]: the tenant's, a group's or its own rule. */
fun Store.reasons(user: Row, tenant: Row?): List<TwoFactorReason> = buildList {
    if (tenant != null && text(tenant, "twoFactorRequired") == "true") add(TwoFactorReason("TENANT", tenantName(tenant)))
    for (link in rows("UserGroupUserLink").filter { text(it, "usr") == pidOf(user) }) {
        val group = row("UserGroup", text(link, "usrGrp")) ?: continue
        if (text(group, "tenant") == tenant?.let(::pidOf) && text(group, "twoFactorRequired") == "true") {
            add(TwoFactorReason("GROUP", text(group, "name") ?: text(group, "code").orEmpty()))
        }
    }
    if (text(user, "twoFactorRequired") == "true") add(TwoFactorReason("ACCOUNT", text(user, "username").orEmpty()))
}

private fun Exchange.signedIn(user: String, tenant: String): Reply {
    ws.end()
    ws.user = user
    ws.tenant = tenant
    ws.seen = millis()
    return signInReply(SignInResult(authenticated = true, session = store.session(ws, backend.accounts)))
}

private fun Exchange.mailCode(to: String, subject: String, minutes: Int = 10): Code = newCode(minutes).also { Mail.send(to, subject, it) }

private fun Exchange.requireConfirmed() {
    if (millis() > ws.confirmedUntil) throw Refusal(CONFIRM_FIRST, 403, "CONFIRM")
}

/** A code from the authenticator app, when one is set up, or the code mailed for this step. */
private fun Exchange.codeMatches(code: String, mailed: Code?): Boolean =
    account.secret?.let { Totp.verify(it, code) } == true || mailed?.matches(code) == true

fun Route.authRoutes(b: Backend) = with(b) {
    endpoint(HttpMethod.Get, "api/auth/session", Gate.OPEN) {
        Reply(200, encode(Session.serializer(), if (ws.user == null) Session() else store.session(ws, backend.accounts)))
    }
    endpoint(HttpMethod.Post, "api/auth/signin", Gate.OPEN) {
        val user = store.rows("AppUser").firstOrNull { store.text(it, "email").equals(arg("email").trim(), true) }
        val account = user?.let { backend.accounts[pidOf(it)] }
        if (account == null || !account.checks(arg("password"))) throw Refusal("The email and password do not match.", 401)
        if (store.text(user, "status") in listOf("SUSPENDED", "ARCHIVED", "DELETED")) throw Refusal("This account is not active.", 403)
        val tenants = store.tenantsOf(pidOf(user))
        val asked = body.str("tenantCode")?.takeIf { it.isNotBlank() }
        val tenant = if (asked != null) {
            tenants.firstOrNull { store.text(it, "code").equals(asked, true) } ?: throw Refusal("This account is not in $asked.", 403)
        } else tenants.singleOrNull()
        if (tenants.isEmpty()) throw Refusal("This account belongs to no tenant yet.", 403)
        if (tenant == null) {
            return@endpoint signInReply(SignInResult(
                message = "Choose which tenant to sign in to.",
                tenantCodes = tenants.mapNotNull { store.text(it, "code") },
                tenantNames = tenants.associate { store.text(it, "code").orEmpty() to store.tenantName(it) },
            ))
        }
        if (account.secret == null && store.reasons(user, tenant).isEmpty()) return@endpoint signedIn(pidOf(user), pidOf(tenant))
        ws.end()
        val pending = Pending(pidOf(user), pidOf(tenant)).also { ws.pending = it }
        if (account.secret != null) {
            signInReply(SignInResult(next = "SECOND_FACTOR", methods = listOf("APP", "EMAIL"), message = "Enter the code from your authenticator app."))
        } else {
            val to = store.text(user, "email").orEmpty()
            pending.emailCode = mailCode(to, "Your sign-in code")
            signInReply(SignInResult(next = "SECOND_FACTOR", methods = listOf("EMAIL"), sentTo = masked(to), message = "We emailed a code to ${masked(to)}."))
        }
    }
    endpoint(HttpMethod.Post, "api/auth/signin/code", Gate.OPEN) {
        val pending = ws.pending?.takeIf { millis() < it.until } ?: throw Refusal("Your sign-in has expired. Sign in again.", 401, "SIGN_IN")
        val account = backend.accounts.getValue(pending.user)
        val code = arg("code")
        if (account.secret?.let { Totp.verify(it, code) } != true && pending.emailCode?.matches(code) != true) {
            if (++pending.tries >= 5) { ws.pending = null; throw Refusal("Too many wrong codes. Sign in again.", 400, "SIGN_IN") }
            throw Refusal(WRONG_CODE)
        }
        signedIn(pending.user, pending.tenant)
    }
    endpoint(HttpMethod.Post, "api/auth/signin/email-code", Gate.OPEN) {
        val pending = ws.pending?.takeIf { millis() < it.until } ?: throw Refusal("Your sign-in has expired. Sign in again.", 401, "SIGN_IN")
        val to = store.text(store.row("AppUser", pending.user)!!, "email").orEmpty()
        pending.emailCode = mailCode(to, "Your sign-in code")
        val methods = if (backend.accounts.getValue(pending.user).secret != null) listOf("APP", "EMAIL") else listOf("EMAIL")
        signInReply(SignInResult(next = "SECOND_FACTOR", methods = methods, sentTo = masked(to), message = "We emailed a code to ${masked(to)}."))
    }
    endpoint(HttpMethod.Post, "api/auth/signout", Gate.OPEN) { ws.end(); done("You are signed out.") }
    endpoint(HttpMethod.Post, "api/auth/lock", Gate.SIGNED_IN) { ws.locked = true; done("This session is locked.") }
    endpoint(HttpMethod.Post, "api/auth/unlock", Gate.SIGNED_IN) {
        if (!account.checks(arg("password"))) throw Refusal("That password is not right.")
        ws.locked = false
        done("Welcome back.")
    }
    endpoint(HttpMethod.Post, "api/auth/password/forgot", Gate.OPEN) {
        val email = arg("email").trim()
        store.rows("AppUser").firstOrNull { store.text(it, "email").equals(email, true) }?.let {
            backend.accounts[pidOf(it)]?.reset = mailCode(store.text(it, "email")!!, "Reset your password", 30)
        }
        done("If an account uses $email, we sent it a code.")
    }
    endpoint(HttpMethod.Post, "api/auth/password/reset", Gate.OPEN) {
        val user = store.rows("AppUser").firstOrNull { store.text(it, "email").equals(arg("email").trim(), true) }
        val account = user?.let { backend.accounts[pidOf(it)] }
        if (account?.reset?.matches(arg("code")) != true) throw Refusal("That code is not right or has expired.")
        if (arg("newPassword").length < 8) throw Refusal("Use at least 8 characters.")
        account.setPassword(arg("newPassword"))
        account.reset = null
        done("Your password is changed. Sign in with it.")
    }
    endpoint(HttpMethod.Post, "api/auth/confirm/email-code", Gate.UNLOCKED) {
        ws.confirmCode = mailCode(email, "Confirm it is you")
        done("We emailed a code to ${masked(email)}.")
    }
    endpoint(HttpMethod.Post, "api/auth/confirm", Gate.UNLOCKED) {
        if (!codeMatches(arg("code"), ws.confirmCode)) throw Refusal(WRONG_CODE)
        ws.confirmCode = null
        ws.confirmedUntil = millis() + 10 * 60_000L
        done("Thank you. You can go on.")
    }
    endpoint(HttpMethod.Get, "api/auth/security", Gate.UNLOCKED) {
        val reasons = store.reasons(user, store.row("Tenant", ws.tenant))
        Reply(200, encode(SignInSecurity.serializer(), SignInSecurity(
            username = store.text(user, "username").orEmpty(), email = email, required = reasons.isNotEmpty(), reasons = reasons,
            authenticator = account.secret != null, authenticatorsAvailable = true,
            confirmedUntil = ws.confirmedUntil.takeIf { it > millis() }?.let { Instant.ofEpochMilli(it).toString() },
        )))
    }
    endpoint(HttpMethod.Post, "api/auth/authenticator/start", Gate.UNLOCKED) {
        if (account.secret != null) requireConfirmed()
        val secret = Totp.newSecret().also { ws.newSecret = it }
        Reply(200, encode(AuthenticatorStart.serializer(), AuthenticatorStart(secret, Totp.uri(secret, email))))
    }
    endpoint(HttpMethod.Post, "api/auth/authenticator/confirm", Gate.UNLOCKED) {
        val secret = ws.newSecret ?: throw Refusal("Start again and scan a new code.")
        if (!Totp.verify(secret, arg("code"))) throw Refusal(WRONG_CODE)
        account.secret = secret
        ws.newSecret = null
        done("Your authenticator app is set up.")
    }
    endpoint(HttpMethod.Post, "api/auth/authenticator/remove", Gate.UNLOCKED) {
        if (account.secret == null) throw Refusal("No authenticator app is set up.")
        requireConfirmed()
        account.secret = null
        done("Your authenticator app is removed.")
    }
    endpoint(HttpMethod.Post, "api/auth/email/change", Gate.UNLOCKED) {
        if (!account.checks(arg("password"))) throw Refusal("That password is not right.")
        val to = arg("email").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(to)) throw Refusal("Enter an email address.")
        if (store.rows("AppUser").any { store.text(it, "email").equals(to, true) }) throw Refusal("That email is already in use.")
        ws.emailChange = to to mailCode(to, "Confirm your new sign-in email")
        done("We emailed a code to $to.")
    }
    endpoint(HttpMethod.Post, "api/auth/email/change/code", Gate.UNLOCKED) {
        val (to, code) = ws.emailChange ?: throw Refusal("Start the change of email again.")
        if (!code.matches(arg("code"))) throw Refusal(WRONG_CODE)
        user["email"] = JsonPrimitive(to)
        ws.emailChange = null
        done("Your sign-in email is now $to.")
    }
}

private fun Exchange.connection(c: Map<String, kotlinx.serialization.json.JsonElement>): Connection = Connection(
    pid = c.getValue("pid").jsonPrimitive.content,
    app = c["app"]?.jsonPrimitive?.content.orEmpty(),
    access = c["access"]?.jsonPrimitive?.content ?: "READ",
    person = store.row("AppUser", c["personPid"]?.jsonPrimitive?.contentOrNull)?.let { store.text(it, "username") },
    personPid = c["personPid"]?.jsonPrimitive?.contentOrNull,
    companies = (c["companies"] as JsonArray).map { it.jsonPrimitive.content }.mapNotNull { code ->
        store.rows("Tenant").firstOrNull { store.text(it, "code") == code }?.let { ConnectedCompany(code, store.tenantName(it)) }
    },
    connectedAt = c["connectedAt"]?.jsonPrimitive?.contentOrNull,
    lastUsedAt = c["lastUsedAt"]?.jsonPrimitive?.contentOrNull,
)

private fun Exchange.connections(list: List<Map<String, kotlinx.serialization.json.JsonElement>>) =
    Reply(200, encode(ListSerializer(Connection.serializer()), list.map { connection(it) }))

private val Exchange.tenantCode: String? get() = store.row("Tenant", ws.tenant)?.let { store.text(it, "code") }

private fun Exchange.membersShown(): Boolean = store.actor(ws).holds("SCREEN_COMPOSITE_USERS")

private fun Exchange.erasure(): ErasureStatus {
    val tenant = store.visibleRow(store.model.type("Tenant"), param("pid"), store.actor(ws)) ?: throw Refusal("There is no such tenant.", 404)
    val founder = store.text(tenant, "createdBy") == ws.user
    val beneath = store.rows("Tenant").filter { store.text(it, "parentTenant") == pidOf(tenant) }.mapNotNull { store.text(it, "code") }
    return ErasureStatus(
        tenantCode = store.text(tenant, "code").orEmpty(), tenantName = store.tenantName(tenant), founder = founder,
        allowed = founder && beneath.isEmpty(),
        reason = if (!founder) "Only the founder of ${store.tenantName(tenant)} can erase it." else if (beneath.isNotEmpty()) "Erase the tenants beneath it first." else null,
        beneath = beneath, authenticator = account.secret != null, email = email,
    )
}

fun Route.otherRoutes(b: Backend) = with(b) {
    endpoint(HttpMethod.Get, "api/connections", Gate.UNLOCKED) {
        connections(backend.connections.filter { it["personPid"]?.jsonPrimitive?.contentOrNull == ws.user })
    }
    endpoint(HttpMethod.Get, "api/connections/members", Gate.UNLOCKED) {
        if (!membersShown()) throw Refusal("You may not see the members' connections.", 403)
        connections(backend.connections.filter { c ->
            c["personPid"]?.jsonPrimitive?.contentOrNull != ws.user && (c["companies"] as JsonArray).any { it.jsonPrimitive.content == tenantCode }
        })
    }
    endpoint(HttpMethod.Delete, "api/connections/{pid}", Gate.UNLOCKED) {
        if (!backend.connections.removeIf { it["pid"]?.jsonPrimitive?.content == param("pid") && it["personPid"]?.jsonPrimitive?.contentOrNull == ws.user }) {
            throw Refusal("That connection has already ended.", 404)
        }
        Reply(204, null)
    }
    endpoint(HttpMethod.Delete, "api/connections/{pid}/company", Gate.UNLOCKED) {
        val c = backend.connections.firstOrNull { it["pid"]?.jsonPrimitive?.content == param("pid") }
        val companies = (c?.get("companies") as? JsonArray).orEmpty().filter { it.jsonPrimitive.content != tenantCode }
        if (c == null || companies.size == (c["companies"] as JsonArray).size || (c["personPid"]?.jsonPrimitive?.contentOrNull != ws.user && !membersShown())) {
            throw Refusal("That connection has already ended.", 404)
        }
        if (companies.isEmpty()) backend.connections.remove(c) else c["companies"] = JsonArray(companies)
        Reply(204, null)
    }
    endpoint(HttpMethod.Get, "api/erasure/{pid}", Gate.UNLOCKED) { Reply(200, encode(ErasureStatus.serializer(), erasure())) }
    endpoint(HttpMethod.Post, "api/erasure/{pid}/code", Gate.UNLOCKED) {
        erasure()
        ws.erasureCode = mailCode(email, "Erase a tenant")
        done("We emailed a code to ${masked(email)}.")
    }
    endpoint(HttpMethod.Post, "api/erasure/{pid}", Gate.UNLOCKED) {
        val status = erasure()
        if (!status.allowed) throw Refusal(status.reason.orEmpty(), 403)
        if (!arg("tenantCode").equals(status.tenantCode, true)) throw Refusal("Type the tenant code ${status.tenantCode} to confirm.")
        val right = if (arg("method") == "app") account.secret?.let { Totp.verify(it, arg("code")) } == true else ws.erasureCode?.matches(arg("code")) == true
        if (!right) throw Refusal(WRONG_CODE)
        store.erase(param("pid"))
        if (ws.tenant == param("pid")) ws.end()
        done("${status.tenantName} is erased.")
    }
    endpoint(HttpMethod.Get, "legal/documents.json", Gate.OPEN) { Reply(200, wire.parseToJsonElement(resource("legal/documents.json"))) }
    endpoint(HttpMethod.Get, "downloads/latest.json", Gate.OPEN) {
        val file = wire.parseToJsonElement(resource("downloads/latest.json")).jsonObject
        val latest = setting("server.latest")?.let { v -> JsonObject(file["latest"]!!.jsonObject.mapValues { JsonPrimitive(v) }) }
        Reply(200, JsonObject(file + listOfNotNull(latest?.let { "latest" to it }, "minimum" to JsonPrimitive(backend.minimum()))))
    }
}

// The backend's stand-in: sign-in accounts (passwords, authenticator secrets, one-time codes),
// browser sessions, TOTP (RFC 6238), the mail stand-in and the checkpoints a user holds.
package com.dratetor.gen2.server

import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.generated.compositeSpecs
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

private val random = SecureRandom()

fun millis(): Long = System.currentTimeMillis()

/** A one-time code that was mailed, good until [until]. */
class Code(val value: String, val until: Long) {
    var tries = 0
    fun matches(text: String): Boolean = millis() < until && value == text.trim()
}

fun newCode(minutes: Int): Code = Code((random.nextInt(900_000) + 100_000).toString(), millis() + minutes * 60_000L)

/** Mail delivery is a stand-in: each letter is printed on the console with its address, and kept. */
object Mail {
    class Letter(val to: String, val subject: String, val code: String)

    val sent: MutableList<Letter> = java.util.Collections.synchronizedList(mutableListOf())

    fun send(to: String, subject: String, code: Code) {
        println("[mail stand-in] to $to: $subject — code ${code.value}")
        sent += Letter(to, subject, code.value)
    }

    /** The last code mailed to [to]. */
    fun lastCode(to: String): String? = sent.lastOrNull { it.to.equals(to, true) }?.code
}

/** Time-based one-time passwords: HMAC-SHA1, 30-second steps, 6 digits, base32 secrets. */
object Totp {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun newSecret(): String = base32(ByteArray(20).also(random::nextBytes))

    fun code(secret: String, at: Long = millis()): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(unbase32(secret), "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(at / 30_000).array())
        val o = h[19].toInt() and 0xf
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (n % 1_000_000).toString().padStart(6, '0')
    }

    /** The code of this step or of the one before or after it (clock drift). */
    fun verify(secret: String, text: String): Boolean = (-1..1).any { code(secret, millis() + it * 30_000L) == text.trim() }

    fun uri(secret: String, account: String): String =
        "otpauth://totp/TickTalk:${java.net.URLEncoder.encode(account, "UTF-8")}?secret=$secret&issuer=TickTalk"

    private fun base32(bytes: ByteArray): String = buildString {
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) { append(ALPHABET[(buffer shr (bits - 5)) and 31]); bits -= 5 }
        }
        if (bits > 0) append(ALPHABET[(buffer shl (5 - bits)) and 31])
    }

    private fun unbase32(text: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in text.uppercase().filter { it in ALPHABET }) {
            buffer = (buffer shl 5) or ALPHABET.indexOf(c)
            bits += 5
            if (bits >= 8) { out.write((buffer shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }
}

/** What a user signs in with; the row itself is the AppUser. */
class Account(password: String, var secret: String?, val timeZone: String?) {
    private val salt = ByteArray(16).also(random::nextBytes)
    private var hash = hash(password)
    var reset: Code? = null

    private fun hash(password: String): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    fun checks(password: String): Boolean = hash(password).contentEquals(hash)

    fun setPassword(password: String) { hash = hash(password) }
}

/** A sign-in waiting for its second factor. */
class Pending(val user: String, val tenant: String) {
    val until = millis() + 10 * 60_000L
    var emailCode: Code? = null
    var tries = 0
}

/** One browser session: the cookie's id, its XSRF token and who signed in on it. */
class WebSession(val id: String = newPid(), val xsrf: String = newPid()) {
    var user: String? = null
    var tenant: String? = null
    var locked = false
    var seen = millis()
    var confirmedUntil = 0L
    var pending: Pending? = null
    var newSecret: String? = null
    var emailChange: Pair<String, Code>? = null
    var confirmCode: Code? = null
    var erasureCode: Code? = null

    fun end() {
        user = null; tenant = null; locked = false; confirmedUntil = 0; pending = null; newSecret = null
        emailChange = null; confirmCode = null; erasureCode = null
    }
}

/** The levels a grantable checkpoint offers, each with the codes it gives (cumulative). */
fun Store.levels(fcp: Map<String, kotlinx.serialization.json.JsonElement>): List<Pair<String, List<String>>> {
    val code = text(fcp, "code").orEmpty()
    val table = model.types.values.firstOrNull { it.spec?.checkpoint == code }
    if (table != null) {
        val view = listOf(code, table.readCode)
        return listOf("VIEW" to view, "EDIT" to view + table.writeCode, "DELETE" to view + table.writeCode + table.deleteCode)
    }
    val composite = compositeSpecs.firstOrNull { it.checkpoint == code }
    if (composite != null) {
        val (reads, writes) = codes(composite.node, null)
        return listOf("VIEW" to listOf(code) + reads, "EDIT" to listOf(code) + reads + writes)
    }
    return when (text(fcp, "type")) {
        "CHECKPOINT" -> listOf("VIEW" to listOf(code))
        else -> listOf("VIEW" to listOf(code), "EDIT" to listOf(code))
    }
}

/** What a composite's nodes read and, where they are editable, write (link rows included). */
private fun Store.codes(node: NodeSpec, parent: String?): Pair<Set<String>, Set<String>> {
    val reads = mutableSetOf<String>()
    val writes = mutableSetOf<String>()
    model.types[node.entity]?.let { t ->
        reads += t.readCode
        if (!node.readOnly && !node.viewOnly) writes += node.writeCode ?: t.writeCode
        if (node.presentation == Presentation.LINKS && parent != null) runCatching { writes += model.link(parent, t.name).first.writeCode }
    }
    for (f in node.fields) f.relationship?.target?.let { model.types[it] }?.let { reads += it.readCode }
    for (child in node.children) codes(child, node.entity).let { (r, w) -> reads += r; writes += w }
    return reads to writes
}

/** The checkpoints [user] holds in [tenant], through its groups there and its own grants, and
 *  whether it is a master (a member of the MASTER group, which holds every checkpoint). */
fun Store.checkpoints(user: String, tenant: String?): Pair<Set<String>, Boolean> {
    val groups = rows("UserGroupUserLink").filter { text(it, "usr") == user }
        .mapNotNull { row("UserGroup", text(it, "usrGrp")) }
        .filter { text(it, "tenant").let { t -> t == null || t == tenant } }
    val master = groups.any { text(it, "code") == "MASTER" }
    val fcps = rows("FunctionCheckpoint")
    if (master) return (fcps.flatMap { levels(it).last().second } + fcps.mapNotNull { text(it, "code") }).toSet() to true
    val codes = mutableSetOf<String>()
    for (g in groups.map(::pidOf)) {
        for (link in rows("ScreenUserGroupLink").filter { text(it, "usrGrp") == g }) {
            val fcp = row("FunctionCheckpoint", text(link, "fcp")) ?: continue
            levels(fcp).firstOrNull { it.first == text(link, "level") }?.let { codes += it.second }
        }
        for (link in rows("FcpUserGroupLink").filter { text(it, "usrGrp") == g && text(it, "revoked") != "true" }) {
            row("FunctionCheckpoint", text(link, "fcp"))?.let { codes += text(it, "code").orEmpty() }
        }
    }
    val own = rows("FcpAppUserLink").filter { text(it, "usr") == user }
    for (link in own) row("FunctionCheckpoint", text(link, "fcp"))?.let {
        if (text(link, "revoked") == "true") codes -= text(it, "code").orEmpty() else codes += text(it, "code").orEmpty()
    }
    return codes to false
}

/** The tenants [user] belongs to, by their links. */
fun Store.tenantsOf(user: String): List<Row> =
    rows("UserTenantLink").filter { text(it, "user") == user }.mapNotNull { row("Tenant", text(it, "tenant")) }

fun Store.tenantName(tenant: Map<String, kotlinx.serialization.json.JsonElement>): String =
    row("Soho", text(tenant, "soho"))?.let { text(it, "busName") } ?: text(tenant, "code").orEmpty()

fun Store.actor(ws: WebSession): Actor {
    val user = ws.user ?: return Actor(null, null, emptySet(), false)
    val (codes, master) = checkpoints(user, ws.tenant)
    return Actor(user, ws.tenant, codes, master)
}

/** The session as the app reads it. */
fun Store.session(ws: WebSession, accounts: Map<String, Account>): Session {
    val user = row("AppUser", ws.user) ?: return Session()
    val tenant = row("Tenant", ws.tenant)
    val config = row("AppUserConfig", text(user, "config"))
    val soho = row("Soho", text(user, "soho"))
    val (codes, master) = checkpoints(pidOf(user), ws.tenant)
    val named = listOfNotNull(soho?.let { text(it, "fname") }, soho?.let { text(it, "sname") }).joinToString(" ")
    return Session(
        authenticated = true,
        username = text(user, "username"),
        email = text(user, "email"),
        pid = pidOf(user),
        displayName = named.ifBlank { text(user, "username") },
        tenantCode = tenant?.let { text(it, "code") },
        tenantName = tenant?.let(::tenantName),
        tenantCodes = tenantsOf(pidOf(user)).mapNotNull { text(it, "code") },
        checkpoints = codes.sorted(),
        master = master,
        theme = config?.let { text(it, "theme")?.toIntOrNull() },
        expertMode = config?.let { text(it, "expertMode") } == "true",
        timeZone = accounts[pidOf(user)]?.timeZone,
        locked = ws.locked,
    )
}

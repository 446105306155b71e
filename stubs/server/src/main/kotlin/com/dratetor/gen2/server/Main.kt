// The backend's stand-in: a small replacement of the TickTalk server (the real one can't be had
// here). Ktor CIO on 127.0.0.1, port from the setting `server.port` (default 8080); data kept in
// memory, seeded from server/seed.json at start.
package com.dratetor.gen2.server

import com.dratetor.gen2.ui.auth.OnboardingStatus
import com.dratetor.gen2.ui.generated.entitySpecs
import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.time.LocalDate

val wire = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }

fun <T> encode(serializer: KSerializer<T>, value: T): JsonElement = wire.encodeToJsonElement(serializer, value)

fun resource(path: String): String =
    Backend::class.java.getResource("/server/$path")?.readText() ?: throw Refusal("There is no $path.", 404)

/** A reply: its status and JSON body (none for 204), or a file (Transfers.kt). */
class Reply(val status: Int, val body: JsonElement?, val file: Download? = null)

fun done(message: String): Reply = Reply(200, encode(OnboardingStatus.serializer(), OnboardingStatus(true, message)))

/** Who may reach an endpoint: anyone, a signed-in session (locked or not), or a signed-in and unlocked one.
 *  While locked, every call but the session read, sign-out, lock and unlock answers 423. */
enum class Gate { OPEN, SIGNED_IN, UNLOCKED }

/** The request being answered. */
class Exchange(val backend: Backend, val ws: WebSession, val body: JsonObject, val call: ApplicationCall, val text: String = "") {
    val store: Store get() = backend.store
    val user: Row get() = store.row("AppUser", ws.user) ?: throw Refusal("You are signed out. Sign in again.", 401, "SIGN_IN")
    val account: Account get() = backend.accounts.getValue(pidOf(user))
    val email: String get() = store.text(user, "email").orEmpty()
    fun arg(name: String): String = body.str(name) ?: throw Refusal("$name is missing.")
    fun param(name: String): String = call.parameters[name].orEmpty()
}

class Backend(private val port: Int = (setting("server.port") ?: "8080").toInt()) {
    val idleMillis = (setting("server.idleMinutes") ?: "30").toLong() * 60_000
    lateinit var store: Store
    lateinit var accounts: MutableMap<String, Account>
    lateinit var connections: MutableList<MutableMap<String, JsonElement>>
    lateinit var threads: MutableList<Talk>
    lateinit var assistants: Assistants
    lateinit var files: MutableMap<String, Kept>
    lateinit var scouts: MutableList<KeptScout>
    val sessions = mutableMapOf<String, WebSession>()
    val graphql = GraphQL(this)

    init { reseed() }

    /** Loads the seed again, dropping every change and ending every session; its `{today}` is the
     *  day of the seeding, so that a screen of today (the calendar dashboard) has figures. */
    fun reseed() = synchronized(this) {
        val seed = wire.parseToJsonElement(resource("seed.json").replace("{today}", LocalDate.now().toString())).jsonObject
        store = Store(Model(entitySpecs, seed["types"]!!.jsonObject), seed)
        accounts = seed["accounts"]!!.jsonObject.mapValues { (_, a) ->
            Account(a.jsonObject.str("password")!!, a.jsonObject.str("authenticator"), a.jsonObject.str("timeZone"))
        }.toMutableMap()
        connections = seed["connections"]!!.jsonArray.map { it.jsonObject.toMutableMap() }.toMutableList()
        threads = seed["conversations"]!!.jsonArray.map { wire.decodeFromJsonElement(Talk.serializer(), it) }.toMutableList()
        assistants = Assistants()
        files = mutableMapOf()
        scouts = mutableListOf()
        sessions.values.forEach(WebSession::end)
    }

    private val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            authRoutes(this@Backend)
            otherRoutes(this@Backend)
            assistantRoutes(this@Backend)
            transferRoutes(this@Backend)
            endpoint(HttpMethod.Post, "graphql", Gate.UNLOCKED) { Reply(200, backend.graphql.execute(body, this)) }
        }
    }

    /** The base URL the app is pointed at (`-Dbotl.server=`). */
    val url: String get() = "http://127.0.0.1:${runBlocking { engine.engine.resolvedConnectors().first().port }}/"

    fun start(wait: Boolean = false): Backend = apply { engine.start(wait) }

    fun stop() = engine.stop(100, 1000)

    fun Route.endpoint(method: HttpMethod, path: String, gate: Gate, handler: Exchange.() -> Reply) {
        route(path, method) { handle { serve(call, gate, handler) } }
    }

    private suspend fun serve(call: ApplicationCall, gate: Gate, handler: Exchange.() -> Reply) {
        val write = call.request.httpMethod != HttpMethod.Get
        val text = if (write) call.receiveText() else ""
        val reply = synchronized(this) { answer(call, text, write, gate, handler) }
        reply.file?.let { return it.send(call, reply.status) }
        if (reply.body == null) call.respond(HttpStatusCode.fromValue(reply.status))
        else call.respondText(reply.body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(reply.status))
    }

    private fun answer(call: ApplicationCall, text: String, write: Boolean, gate: Gate, handler: Exchange.() -> Reply): Reply {
        val ws = call.request.cookies["SESSION"]?.let(sessions::get) ?: WebSession().also {
            sessions[it.id] = it
            call.response.cookies.append(Cookie("SESSION", it.id, encoding = CookieEncoding.RAW, path = "/", httpOnly = true))
        }
        // Sent with every answer, so a client whose first requests ran side by side (and so got
        // cookies of different new sessions) ends up holding its session's own token.
        call.response.cookies.append(Cookie("XSRF-TOKEN", ws.xsrf, encoding = CookieEncoding.RAW, path = "/"))
        if (ws.user != null && millis() - ws.seen > idleMillis) ws.end()
        return try {
            call.request.headers["X-RPM-Client-Version"]?.let { if (older(it, minimum())) throw Refusal("This version of the app is too old. Update it.", 426) }
            if (write && call.request.headers["X-XSRF-TOKEN"] != ws.xsrf) throw Refusal("The request was refused. Reload and try again.", 403)
            if (gate != Gate.OPEN && ws.user == null) throw Refusal("You are signed out. Sign in again.", 401, "SIGN_IN")
            val path = call.request.path()
            if (ws.locked && gate != Gate.SIGNED_IN && path != "/api/auth/session" && path != "/api/auth/signout") throw Refusal("This session is locked.", 423)
            if (path != "/api/auth/session") ws.seen = millis()
            val body = text.takeIf { it.isNotBlank() }?.let { runCatching { wire.parseToJsonElement(it) }.getOrNull() as? JsonObject } ?: JsonObject(emptyMap())
            Exchange(this, ws, body, call, text).handler()
        } catch (e: Refusal) {
            Reply(e.status, encode(OnboardingStatus.serializer(), OnboardingStatus(false, e.message.orEmpty(), e.next)))
        }
    }

    /** The oldest app version served, from the setting or the downloads file. */
    fun minimum(): String = setting("server.minimum") ?: wire.parseToJsonElement(resource("downloads/latest.json")).jsonObject.str("minimum")!!

    private fun older(version: String, than: String): Boolean {
        val a = version.split('.').map { it.toIntOrNull() ?: 0 }
        val b = than.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) if (a.getOrElse(i) { 0 } != b.getOrElse(i) { 0 }) return a.getOrElse(i) { 0 } < b.getOrElse(i) { 0 }
        return false
    }
}

/** A setting of the stand-in: a system property (`-Dserver.port=8080`); a blank one is unset. */
fun setting(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }

fun main() {
    val backend = Backend().start()
    println("TickTalk backend stand-in: start the app with -Dbotl.server=${backend.url}")
    Thread.currentThread().join()
}

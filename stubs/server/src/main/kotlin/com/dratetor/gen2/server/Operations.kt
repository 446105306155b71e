// The backend's stand-in: the GraphQL operations beyond the generic entity ones — messages, the
// security components' reads and changes, grantable screens, dashboard insights and the sphere's
// tenant read — computed from the stored rows.
package com.dratetor.gen2.server

import com.dratetor.gen2.ui.generated.menuSpec
import com.dratetor.gen2.ui.messages.Conversation
import com.dratetor.gen2.ui.messages.ConversationKind
import com.dratetor.gen2.ui.messages.ConversationMessage
import com.dratetor.gen2.ui.messages.ConversationStatus
import com.dratetor.gen2.ui.messages.MessageAuthor
import com.dratetor.gen2.ui.messages.MessageContact
import com.dratetor.gen2.ui.messages.MessageFile
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

@Serializable
class Note(val pid: String = newPid(), val from: String?, val body: String, val sentAt: String = now(), val screen: String? = null, val error: String? = null, val file: MessageFile? = null)

/** One conversation; [read] counts the messages each member has seen. */
@Serializable
class Talk(
    val pid: String = newPid(), val kind: ConversationKind, var status: ConversationStatus = ConversationStatus.OPENED,
    val subject: String? = null, val tenant: String = "", val startedBy: String?, val members: List<String>,
    val startedAt: String = now(), val messages: MutableList<Note> = mutableListOf(), val read: MutableMap<String, Int> = mutableMapOf(),
)

private fun Store.displayName(user: Row): String {
    val soho = row("Soho", text(user, "soho"))
    return listOfNotNull(soho?.let { text(it, "fname") }, soho?.let { text(it, "sname") }).joinToString(" ").ifBlank { text(user, "username").orEmpty() }
}

private fun Call.isMaster(user: String?): Boolean =
    store.rows("UserGroupUserLink").any { store.text(it, "usr") == user && store.row("UserGroup", store.text(it, "usrGrp"))?.let { g -> store.text(g, "code") } == "MASTER" }

private fun Call.author(user: String?): MessageAuthor = MessageAuthor(
    user, store.row("AppUser", user)?.let { store.displayName(it) } ?: "TickTalk", user == null || isMaster(user), user == actor.user,
)

private fun Call.sees(t: Talk): Boolean = when (t.kind) {
    ConversationKind.ANNOUNCEMENT -> t.tenant.isEmpty() || t.tenant == tenantCode
    ConversationKind.PLATFORM_TEAM -> actor.user in t.members || isMaster(actor.user)
    else -> actor.user in t.members
}

private val Call.tenantCode: String get() = store.row("Tenant", actor.tenant)?.let { store.text(it, "code") }.orEmpty()

private fun Call.thread(): Talk =
    x.backend.threads.firstOrNull { it.pid == arg("conversation") && sees(it) } ?: throw Refusal("That conversation is no longer there.")

private fun Call.summary(t: Talk, full: Boolean = false): JsonObject = encode(
    Conversation.serializer(),
    Conversation(
        t.pid, t.kind, t.status, t.subject, t.tenant, author(t.startedBy), t.members.map { author(it) }, t.startedAt,
        t.messages.lastOrNull()?.sentAt ?: t.startedAt, (t.messages.size - (t.read[actor.user] ?: 0)).coerceAtLeast(0),
        t.status == ConversationStatus.OPENED && t.kind in listOf(ConversationKind.USERS, ConversationKind.PLATFORM_TEAM) && sees(t),
        if (full) t.messages.map { ConversationMessage(it.pid, author(it.from), it.body, it.sentAt, it.screen, it.error, x.backend.shown(it.file)) } else emptyList(),
    ),
) as JsonObject

private fun Call.post(t: Talk, body: String, screen: String? = null, error: String? = null): JsonObject {
    if (body.isBlank()) throw Refusal("Write a message first.")
    t.messages += Note(from = actor.user, body = body.trim(), screen = screen, error = error)
    t.read[actor.user!!] = t.messages.size
    return summary(t)
}

/** Users who share a tenant with the caller. */
private fun Call.contacts(): List<Row> {
    val mine = store.tenantsOf(actor.user!!).map(::pidOf).toSet()
    return store.rows("AppUser").filter { u -> pidOf(u) != actor.user && store.tenantsOf(pidOf(u)).any { pidOf(it) in mine } }
}

/** The dashboards' panels, computed from the calendar rows in [from, to]. */
private fun Call.insights(): JsonObject {
    val screen = menuSpec.screens.firstOrNull { it.name == arg("screen") } ?: throw Refusal("There is no dashboard ${arg("screen")}.")
    if (!actor.holds(screen.checkpoint)) throw Refusal("You may not see ${screen.menuLabel}.")
    val from = LocalDate.parse(arg("from"))
    val to = LocalDate.parse(arg("to"))
    val def = store.model.type("CalendarEvent")
    val events = store.rows("CalendarEvent").filter { store.visible(def, it, actor) }
        .filter { e -> store.text(e, "startsAt")?.take(10)?.let { LocalDate.parse(it) }?.let { !it.isBefore(from) && !it.isAfter(to) } == true }
    val attendees = events.associate { pidOf(it) to store.related(def, it, "calendarEventAttendees").size }
    val hours = events.sumOf { e ->
        runCatching { Duration.between(LocalDateTime.parse(store.text(e, "startsAt")), LocalDateTime.parse(store.text(e, "endsAt"))).toMinutes() / 60.0 }.getOrDefault(0.0)
    }
    val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.take(92).toList()
    val plain = mapOf("unit" to "plain", "decimals" to 0)
    fun grid(x: Int, y: Int, w: Int, h: Int) = mapOf("x" to x, "y" to y, "w" to w, "h" to h)
    val panels = listOf(
        mapOf(
            "key" to "totals", "title" to "In this period", "description" to "Events that start in the period, their attendees and booked hours.",
            "kind" to "STAT", "grid" to grid(0, 0, 24, 4),
            "stats" to mapOf("horizontal" to true, "items" to listOf(
                mapOf("label" to "Events", "value" to events.size, "signed" to false, "look" to plain),
                mapOf("label" to "Attendees", "value" to attendees.values.sum(), "signed" to false, "look" to plain),
                mapOf("label" to "Hours booked", "value" to hours, "signed" to false, "look" to mapOf("unit" to "plain", "decimals" to 1)),
            )),
        ),
        mapOf(
            "key" to "per-day", "title" to "Events per day", "description" to "How many events start on each day.",
            "kind" to "CHART", "grid" to grid(0, 4, 16, 8),
            "chart" to mapOf("x" to "Day", "labels" to days.map { it.toString() }, "stacked" to false, "look" to plain, "series" to listOf(
                mapOf("label" to "Events", "values" to days.map { d -> events.count { store.text(it, "startsAt")!!.startsWith(d.toString()) } }, "colour" to "in", "mark" to "bars", "points" to false),
            )),
        ),
        mapOf(
            "key" to "by-kind", "title" to "By kind", "description" to "Events in the period by their kind.",
            "kind" to "PIE", "grid" to grid(16, 4, 8, 8),
            "pie" to mapOf("donut" to true, "segmented" to false, "look" to plain, "slices" to events.groupBy { store.text(it, "kind").orEmpty() }.entries.mapIndexed { i, (kind, list) ->
                mapOf("label" to kind, "value" to list.size, "colour" to listOf("in", "out", "overheads", "profit")[i % 4])
            }),
        ),
        mapOf(
            "key" to "busiest", "title" to "Busiest events", "description" to "The events with the most attendees.",
            "kind" to "TABLE", "grid" to grid(0, 12, 24, 8),
            "table" to mapOf("columns" to listOf(mapOf("label" to "Event"), mapOf("label" to "Attendees", "gauge" to "in", "look" to plain)),
                "rows" to events.sortedByDescending { attendees[pidOf(it)] }.take(5).map { e ->
                    listOf(mapOf("text" to store.text(e, "title")), mapOf("number" to attendees[pidOf(e)]))
                }),
        ),
    )
    return JsonObject(mapOf("panels" to encodeAny(panels)))
}

/** Plain maps, lists and values as JSON. */
fun encodeAny(v: Any?): kotlinx.serialization.json.JsonElement = when (v) {
    null -> kotlinx.serialization.json.JsonNull
    is Map<*, *> -> JsonObject(v.entries.associate { (k, e) -> k.toString() to encodeAny(e) })
    is List<*> -> JsonArray(v.map(::encodeAny))
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    else -> JsonPrimitive(v.toString())
}

/** The account behind [user], if the caller may change it. */
private fun Call.member(write: Boolean): Pair<Row, Account?> {
    val def = store.model.type("AppUser")
    val user = store.visibleRow(def, arg("user"), actor) ?: throw Refusal("That user is no longer there.")
    if (write) {
        if (!actor.holds(def.writeCode)) throw Refusal("You may not change ${store.label(def)}.")
        if (millis() > x.ws.confirmedUntil) throw Refusal("Confirm it is you first.")
    }
    return user to x.backend.accounts[pidOf(user)]
}

fun operations(): Map<String, Resolver> = buildMap {
    put("inbox") {
        x.backend.threads.filter { sees(it) && (args.str("status") == null || it.status.name == args.str("status")) }
            .sortedByDescending { it.messages.lastOrNull()?.sentAt ?: it.startedAt }.map { summary(it) }
    }
    put("conversation") { x.backend.threads.firstOrNull { it.pid == arg("pid") && sees(it) }?.let { summary(it, full = true) } }
    put("messageContacts") {
        val term = args.str("search")?.trim().orEmpty()
        contacts().filter { u -> listOf(store.displayName(u), store.text(u, "username").orEmpty(), store.text(u, "email").orEmpty()).any { it.contains(term, true) } }
            .map { u -> encode(MessageContact.serializer(), MessageContact(pidOf(u), store.displayName(u), store.text(u, "username").orEmpty(), store.tenantsOf(pidOf(u)).mapNotNull { store.text(it, "code") })) }
    }
    put("startConversation") {
        val to = (args["to"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }.distinct()
        val known = contacts().map(::pidOf)
        if (to.isEmpty() || to.any { it !in known }) throw Refusal("Choose who to write to among your colleagues.")
        val t = Talk(kind = ConversationKind.USERS, subject = args.str("subject"), tenant = tenantCode, startedBy = actor.user, members = listOf(actor.user!!) + to)
        post(t, arg("body")).also { x.backend.threads += t }
    }
    put("messagePlatformTeam") {
        val t = Talk(kind = ConversationKind.PLATFORM_TEAM, subject = args.str("subject"), tenant = tenantCode, startedBy = actor.user, members = listOf(actor.user!!))
        post(t, arg("body"), args.str("screen"), args.str("error")).also { x.backend.threads += t }
    }
    put("sendMessage") {
        val t = thread()
        if (t.status == ConversationStatus.CLOSED || t.kind !in listOf(ConversationKind.USERS, ConversationKind.PLATFORM_TEAM)) throw Refusal("This conversation takes no replies.")
        post(t, arg("body"))
    }
    put("markConversationRead") { thread().also { it.read[actor.user!!] = it.messages.size }.let { summary(it) } }
    put("setConversationStatus") { thread().also { it.status = ConversationStatus.valueOf(arg("status")) }.let { summary(it) } }
    put("grantableScreens") {
        if (!actor.holds(store.model.type("ScreenUserGroupLink").readCode)) throw Refusal("You may not see the permissions.")
        store.rows("FunctionCheckpoint").map { f ->
            mapOf(
                "code" to store.text(f, "code"), "pid" to pidOf(f), "label" to store.text(f, "name"), "kind" to store.text(f, "type"),
                "levels" to store.levels(f).map { (level, codes) -> mapOf("level" to level, "codes" to codes) },
            )
        }
    }
    put("accountSecurity") {
        val (user, account) = member(write = false)
        val reasons = store.reasons(user, store.row("Tenant", actor.tenant))
        mapOf(
            "required" to reasons.isNotEmpty(), "reasons" to reasons.map { mapOf("source" to it.source, "name" to it.name) },
            "accountRequired" to (store.text(user, "twoFactorRequired") == "true"), "authenticator" to (account?.secret != null),
            "invitePending" to (account == null), "email" to store.text(user, "email").orEmpty(),
        )
    }
    put("changeAccountEmail") {
        val (user, _) = member(write = true)
        val email = arg("email").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refusal("Enter an email address.")
        store.upsert(store.model.type("AppUser"), JsonObject(mapOf("pid" to JsonPrimitive(pidOf(user)), "email" to JsonPrimitive(email))), write)
        Mail.send(email, "Your sign-in email was changed", newCode(60 * 24))
        true
    }
    put("resetAuthenticator") {
        val (_, account) = member(write = true)
        account?.secret = null
        true
    }
    put("setTwoFactorRequired") {
        val type = mapOf("TENANT" to "Tenant", "GROUP" to "UserGroup", "ACCOUNT" to "AppUser")[arg("target")] ?: throw Refusal("Unknown target ${arg("target")}.")
        store.upsert(store.model.type(type), JsonObject(mapOf("pid" to JsonPrimitive(arg("pid")), "twoFactorRequired" to JsonPrimitive(args.bool("required")))), write)
        true
    }
    put("insights") { insights() }
    put("tenantByCode") {
        val def = store.model.type("Tenant")
        if (!actor.holds(def.readCode)) throw Refusal("You may not read ${store.label(def)}.")
        store.rows("Tenant").firstOrNull { store.text(it, "code").equals(arg("code"), true) && store.visible(def, it, actor) }?.let { RowRef(def, it) }
    }
}

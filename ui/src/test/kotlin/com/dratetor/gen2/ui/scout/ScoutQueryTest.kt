/*
 * Exercises the pure functions that turn a scout's Draft into the JSON query sent to the server,
 * and the checks and wording built on that draft. toQuery silently drops or trims unfinished
 * parts, while ScoutUiState.problem reports them, so the two must agree on what isComplete
 * accepts. describe, conditionWords and resultLabel read paths through the catalogue's labels.
 * toDefinition and fromDefinition store and restore a draft. The catalogue tests cover which
 * tables and links are offered under the held read checkpoints.
 */
package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.generated.scoutSpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules a scout's question is built by: conditions, windows, summaries, result keys. */
class ScoutQueryTest {
    /**
     * The read checkpoints decide what the catalogue offers: AuditHeader has none here, so it is
     * never offered, while TENANT_READ lets Tenant appear.
     */
    private val reads = listOf("APP_USER_READ", "USER_GROUP_READ", "CALENDAR_EVENT_READ", "CALENDAR_EVENT_ATTENDEE_READ", "TENANT_READ")
    private val catalogue = ScoutCatalogue(scoutSpec!!, reads)

    /**
     * Compact encoding, so the assertions compare exact key order as well as content.
     */
    private fun json(o: JsonObject) = Json.encodeToString(JsonObject.serializer(), o)

    @Test
    fun conditionsSendOnlyWhatIsFinished() {
        // Traced through toQuery: " ACTIVE " is trimmed, the blank CONTAINS and the one-value
        // BETWEEN are dropped, EQ keeps its values but loses its window, and NOT_EMPTY is sent
        // with no values.
        val draft = Draft(
            table = "AppUser",
            include = listOf("usergroups"),
            columns = listOf("username", "usergroups.code"),
            where = listOf(
                Condition("status", Operator.IN, listOf(" ACTIVE ", "DRAFT")),
                Condition("username", Operator.CONTAINS, listOf("  ")),
                Condition("email", Operator.BETWEEN, listOf("a")),
                // A window left over from another comparison is not sent.
                Condition("createdBy", Operator.EQ, listOf("P9"), Within(last = 2, unit = DateUnit.DAY)),
                Condition("usergroups", Operator.NOT_EMPTY, listOf("stale")),
            ),
            orderBy = listOf(Order(path = "username", direction = Direction.ASC), Order(fn = Fn.COUNT, direction = Direction.DESC)),
        )
        // groupBy and measures are sent empty rather than left out. The COUNT sort is dropped
        // because the draft is not summarised.
        assertEquals(
            """{"table":"AppUser","include":["usergroups"],"columns":["username","usergroups.code"],""" +
                """"where":[{"path":"status","op":"IN","values":["ACTIVE","DRAFT"]},{"path":"createdBy","op":"EQ","values":["P9"]},""" +
                """{"path":"usergroups","op":"NOT_EMPTY","values":[]}],"groupBy":[],"measures":[],"orderBy":[{"direction":"ASC","path":"username"}]}""",
            json(toQuery(draft)),
        )
        // The unfinished conditions that toQuery drops still block the draft here.
        assertEquals("A condition is not finished: give it a value, or remove it.", ScoutUiState(draft).problem)
        // Keeping only the conditions that isComplete accepts leaves nothing to report.
        assertNull(ScoutUiState(draft.copy(where = draft.where.filter { isComplete(it) })).problem)
        assertEquals("Choose at least one column to show.", ScoutUiState(Draft("AppUser")).problem)
        // The condition has no value, yet the missing table is reported first.
        assertEquals("Choose a table to scout.", ScoutUiState(Draft(where = listOf(Condition("x", Operator.EQ)))).problem)
    }

    @Test
    fun windowsNeedAPeriodOrACountAndUnit() {
        // WITHIN carries its window in `within`, not in values.
        fun within(w: Within?) = Condition("startsAt", Operator.WITHIN, within = w)
        assertFalse(isComplete(within(null)))
        // A count of zero is not a window.
        assertFalse(isComplete(within(Within(last = 0, unit = DateUnit.DAY))))
        // A count needs a unit.
        assertFalse(isComplete(within(Within(next = 3))))
        assertTrue(isComplete(within(Within(period = Period.LAST_QUARTER))))
        val query = toQuery(Draft("CalendarEvent", columns = listOf("title"), where = listOf(within(Within(last = 3, unit = DateUnit.MONTH)))))
        // The values list is sent empty, and only the filled window fields appear.
        assertEquals("""[{"path":"startsAt","op":"WITHIN","values":[],"within":{"last":3,"unit":"MONTH"}}]""", query["where"].toString())
        val draft = Draft("CalendarEvent", where = listOf(within(Within(next = 1, unit = DateUnit.WEEK)), within(Within(period = Period.THIS_YEAR))))
        // The field's label, not its path, is used in the wording.
        assertEquals("Starts is in the next 1 week", conditionWords(catalogue, draft, draft.where[0]))
        assertEquals("Starts is in this year", conditionWords(catalogue, draft, draft.where[1]))
    }

    @Test
    fun summariesGroupByBucketsAndKeepOnlySortsTheyCanAnswer() {
        val draft = Draft(
            table = "CalendarEvent",
            columns = listOf("title"),
            summarise = true,
            groupBy = listOf(Group("startsAt", Bucket.MONTH), Group("kind")),
            orderBy = listOf(
                Order(path = "startsAt", bucket = Bucket.MONTH, direction = Direction.DESC),
                Order(path = "kind", bucket = Bucket.YEAR, direction = Direction.ASC),
                Order(fn = Fn.COUNT, direction = Direction.DESC),
                Order(fn = Fn.SUM, path = "title", direction = Direction.ASC),
                Order(path = "title", direction = Direction.ASC),
            ),
        )
        // Summarising empties the columns: rows are grouped, not listed.
        val query = toQuery(draft)
        assertEquals("[]", query["columns"].toString())
        assertEquals("""[{"path":"startsAt","bucket":"MONTH"},{"path":"kind"}]""", query["groupBy"].toString())
        // With no total chosen, the rows are counted.
        assertEquals("""[{"fn":"COUNT"}]""", query["measures"].toString())
        // Only sorts the summary can answer are kept. startsAt by MONTH matches a group and COUNT
        // is a measure. kind by YEAR matches no group bucket, SUM of title is not a measure, and
        // plain title is not a group, so all three are dropped.
        assertEquals("""[{"direction":"DESC","path":"startsAt","bucket":"MONTH"},{"direction":"DESC","fn":"COUNT"}]""", query["orderBy"].toString())
        // The measure chosen by default also shows in the description.
        assertEquals(
            "Meeting or events, grouped by Starts (month) and Kind: Count, sorted by Starts (month) (highest first) then Count (highest first).",
            describe(catalogue, draft),
        )
        // A listing sorts by plain fields only.
        assertEquals(listOf(Order(path = "title", direction = Direction.ASC)), usableOrder(draft.copy(summarise = false)))
    }

    @Test
    fun resultKeysReadAsTheirColumns() {
        // "COUNT:" is a function with an empty path, so it reads as the function alone; a function
        // with a path reads through the field's label.
        assertEquals("Count", resultLabel(catalogue, "AppUser", "COUNT:"))
        assertEquals("Highest of Email (sign-in)", resultLabel(catalogue, "AppUser", "MAX:email"))
        // A dotted path joins the link's label and the field's label with ›.
        assertEquals("User Groups › Code", resultLabel(catalogue, "AppUser", "usergroups.code"))
        // An @ suffix naming a known bucket is shown in brackets after the field.
        assertEquals("Starts (quarter)", resultLabel(catalogue, "CalendarEvent", "startsAt@QUARTER"))
        // An unknown bucket, or one at the very start, leaves the key a path.
        assertEquals("startsAt@SOON", resultLabel(catalogue, "CalendarEvent", "startsAt@SOON"))
    }

    @Test
    fun definitionsReadBackAsTheDraftTheyStore() {
        val draft = Draft(
            table = "AppUser",
            where = listOf(Condition("createdBy", Operator.EQ, listOf("P9"), labels = listOf("ann"))),
            summarise = true,
            groupBy = listOf(Group("status")),
            measures = listOf(Measure(Fn.MAX, "email")),
            orderBy = listOf(Order(fn = Fn.MAX, path = "email", direction = Direction.DESC)),
            pageSize = 50,
        )
        // The round trip keeps condition labels, grouping, measures, sorts and the page size.
        assertEquals(draft, fromDefinition(toDefinition(draft)))
        // A page size stored as a string reads as DEFAULT_PAGE_SIZE.
        assertEquals(DEFAULT_PAGE_SIZE, fromDefinition("""{"table":"AppUser","pageSize":"30"}""").pageSize)
        // A stored definition without summarise reads as a plain listing.
        assertFalse(fromDefinition("""{"table":"AppUser","pageSize":"10"}""").summarise)
        // A definition with no table and a measure without its function is rejected rather than
        // half read.
        assertThrows<IllegalArgumentException> { fromDefinition("""{"measures":[{"path":"email"}]}""") }
        // The top level must be a JSON object; an array is rejected.
        assertThrows<IllegalArgumentException> { fromDefinition("[]") }
    }

    @Test
    fun theCatalogueOffersWhatTheUserMayReadAndFollowsOneList() {
        // Outside expert mode, only tables behind the named list are offered.
        val offered = catalogue.startTables(listOf("Users"), expertMode = false)
        assertEquals(listOf("AppUser"), offered.map { it.entity })
        // Expert mode offers readable tables beyond the lists, flagged with more.
        val expert = catalogue.startTables(emptyList(), expertMode = true)
        assertTrue(expert.any { it.entity == "Tenant" && it.more })
        assertFalse(expert.any { it.entity == "AuditHeader" })
        assertEquals(listOf("username", "email", "status", "twoFactorRequired"), startingColumns(catalogue, "AppUser"))

        // The draft already follows one to-many link, so other lists are blocked, but to-one links
        // such as createdBy stay open.
        val draft = Draft("AppUser", include = listOf("usergroups"))
        val choices = catalogue.includeChoices(draft)
        assertNull(choices.first { it.path == "createdBy" }.blocked)
        assertEquals(
            "A scout follows one list at a time, and it already follows User Groups.",
            choices.first { it.path == "calendarEvents" }.blocked,
        )
        // A list on the same branch nests.
        assertTrue(choices.any { it.path.startsWith("usergroups.") && it.many && it.blocked == null })
        // The way back along the link just followed is not offered.
        assertFalse(catalogue.includeChoices(Draft("CalendarEvent", include = listOf("calendarEventAttendees")))
            .any { it.path == "calendarEventAttendees.calendarEvent" })
    }
}

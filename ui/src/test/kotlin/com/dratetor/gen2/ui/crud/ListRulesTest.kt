/*
 * Checks the list rules that need no server. searchRequest turns a ListQuery into the JSON a
 * search sends, and rangeBound turns a typed date into a range edge. cycleSort and addFilter
 * update the sort and filter chips. localRows and naturalCompare filter and sort rows already
 * held, matching the server's behaviour.
 */
package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.generated.entities.calendarEventSpec
import com.dratetor.gen2.ui.generated.entities.tenantSpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The rules the entity list rests on: the search request, range bounds, sort cycling, local matching. */
class ListRulesTest {
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun searchRequestCarriesTermSortsFiltersLinkAndPaging() {
        val query = ListQuery(
            term = "  acme ",
            matchExact = true,
            sorts = listOf(SortEntry("parentTenant.code", descending = true), SortEntry("soho")),
            filters = listOf(FilterEntry("status", "ACTIVE"), FilterEntry("code", "B", FilterOp.GTE), FilterEntry("soho", "x")),
        )
        // Expected: parentTenant.code is sent as PARENT_TENANT__CODE and status as STATUS, the
        // term is trimmed, and a filter given no operator has no operator key.
        val request = searchRequest(tenantSpec.columns, query, LinkedTo("TENANTS", "p1"), offset = 50, limit = 25)
        // A column without a sort or filter key (soho) is left out of both.
        assertEquals(
            json(
                """{"searchTerm":"acme","matchExact":true,
                "orderBy":[{"field":"PARENT_TENANT__CODE","direction":"DESC"}],
                "filters":[{"field":"STATUS","value":"ACTIVE"},{"field":"CODE","value":"B","operator":"GTE"}],
                "linkedTo":{"field":"TENANTS","pid":"p1"},"limit":25,"offset":50}""",
            ),
            request,
        )
        // Without sortable or filterable columns, no orderBy or filters key is sent; a blank term is no term.
        val bare = searchRequest(listOf(ColumnSpec("soho", "Business")), ListQuery(term = "  "), null, 0, 10)
        assertEquals(json("""{"matchExact":false,"limit":10,"offset":0}"""), bare)
    }

    @Test
    fun rangeBoundsWidenOnlyOnDateTimeColumns() {
        // On date-time columns a bare date widens to the day's start for GTE and to its last
        // millisecond for LTE; a date with a time keeps its minute for GTE and gains :59.999 for
        // LTE. Other columns keep the text as typed.
        assertEquals("2024-03-01T00:00", rangeBound(FilterOp.GTE, "2024-03-01", dateTime = true))
        assertEquals("2024-03-01T23:59:59.999", rangeBound(FilterOp.LTE, "2024-03-01", dateTime = true))
        assertEquals("2024-03-01T10:15:59.999", rangeBound(FilterOp.LTE, "2024-03-01T10:15", dateTime = true))
        assertEquals("2024-03-01T10:15", rangeBound(FilterOp.GTE, "2024-03-01T10:15", dateTime = true))
        assertEquals("2024-03-01", rangeBound(FilterOp.LTE, "2024-03-01", dateTime = false))
    }

    @Test
    fun sortsCycleAscendingDescendingOffAndChipsStack() {
        // A first click sorts a ascending; a second click on a makes it descending and leaves b in
        // place; a third click drops a.
        val one = cycleSort(emptyList(), "a")
        val two = cycleSort(one + SortEntry("b"), "a")
        assertEquals(listOf(SortEntry("a", true), SortEntry("b")), two)
        assertEquals(listOf(SortEntry("b")), cycleSort(two, "a"))
        // Equality filters on one key stack, and adding one already present changes nothing; a
        // second GTE bound on n replaces the first, so only 5 remains.
        val eq = addFilter(addFilter(emptyList(), FilterEntry("k", "x")), FilterEntry("k", "y"))
        assertEquals(eq, addFilter(eq, FilterEntry("k", "x")))
        val bounded = addFilter(addFilter(eq, FilterEntry("n", "1", FilterOp.GTE)), FilterEntry("n", "5", FilterOp.GTE))
        assertEquals(listOf(FilterEntry("k", "x"), FilterEntry("k", "y"), FilterEntry("n", "5", FilterOp.GTE)), bounded)
    }

    @Test
    fun localRowsMatchLikeTheServer() {
        val context = CellContext(calendarEventSpec, EntityNames(), null)
        val rows = listOf(
            json("""{"pid":"1","title":"Episode 10","kind":"MEETING","startsAt":"2024-03-02T09:00"}"""),
            json("""{"pid":"2","title":"Episode 9","kind":"CALL","startsAt":"2024-03-05T09:00"}"""),
            json("""{"pid":"3","title":"Review","kind":"TASK","startsAt":"2024-03-09T09:00"}"""),
        )
        // Runs localRows over the three events and returns their pids in result order.
        fun pids(query: ListQuery) = localRows(context, calendarEventSpec.columns, rows, query).map { it.pid() }
        // Equality chips on one column OR together; a range bound ANDs with them.
        val query = ListQuery(filters = listOf(FilterEntry("kind", "meeting"), FilterEntry("kind", "call"), FilterEntry("startsAt", "2024-03-03T00:00", FilterOp.GTE)))
        // Only event 2 passes: event 1 is a meeting but starts on 2 March, before the bound, and
        // event 3 is a task; the lower-case kinds still match.
        assertEquals(listOf("2"), pids(query))
        // Numbers inside text sort by value; the search is case-blind unless exact.
        assertEquals(listOf("2", "1", "3"), pids(ListQuery(sorts = listOf(SortEntry("title")))))
        assertEquals(listOf("1", "2"), pids(ListQuery(term = "episode")))
        // With matchExact set, the lower-case term no longer matches the Episode titles.
        assertEquals(emptyList<String>(), pids(ListQuery(term = "episode", matchExact = true)))
        // Leading zeros and case are ignored, so A007 and a7 compare equal.
        assertEquals(0, naturalCompare("A007", "a7"))
    }
}

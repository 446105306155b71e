/*
 * Tests the pure functions behind the sphere explorer. They build the GraphQL documents and
 * variables for a tenant read and a row's links. They also turn a TableQuery into a search
 * request, and decide which nodes and tables a level shows. Each read returns aliases, mapping
 * entities or links to the field names used in the document, so answers can be matched back. The
 * checks use the generated sphereSpec and sets of held read checkpoints to show what is left out
 * when a read is not held.
 */
package com.dratetor.gen2.ui.sphere

import com.dratetor.gen2.ui.generated.sphereSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the explorer's reads and lists rest on. */
class SphereModelTest {
    private val sphere = sphereSpec!!

    @Test
    fun selectionsMergeSharedPrefixesAndStartWithPid() {
        // pid is placed first, paths sharing the soho prefix merge into one nested block with pid
        // again first, and each level adds one more indent.
        assertEquals(
            "  pid\n  code\n  soho {\n    pid\n    fname\n    sname\n  }",
            selectionOf(listOf("code", "soho.fname", "soho.pid", "pid", "soho.sname"), "  "),
        )
    }

    @Test
    fun theTenantReadCountsEachTableAndReadsTheRootOnlyWhenAllowed() {
        val held = setOf("TENANT_READ", "USER_GROUP_READ")
        // "Nowhere" is not a known node, so it is skipped, and UserGroup at index 1 gets the alias
        // t1.
        val read = tenantRead(sphere, listOf("Nowhere", "UserGroup"), held, "ACME")!!
        // The alias keeps the table's position, so a skipped entry leaves a gap.
        assertEquals(mapOf("UserGroup" to "t1"), read.aliases)
        assertTrue(read.root)
        assertEquals("""{"code":"ACME"}""", read.variables.toString())
        assertTrue(read.document.startsWith("query SphereTenant(\$code: String!) {\n  root: tenantByCode(code: \$code) {\n    pid\n    code\n"))
        // A limit of 0 asks only for the row count, not for rows.
        assertTrue(read.document.contains("  t1: searchUserGroups(request: { limit: 0 }) {\n    totalRows\n  }"))
        // Soho is not held, so the business name is not asked for.
        assertFalse(read.document.contains("soho"))
        // Without TENANT_READ there is no root read, so the query declares no $code variable.
        val bare = tenantRead(sphere, listOf("UserGroup"), setOf("USER_GROUP_READ"), "ACME")!!
        assertFalse(bare.root)
        assertTrue(bare.document.startsWith("query SphereTenant {"))
    }

    @Test
    fun aSearchSendsOnlyWhatIsFilledInUnderTheServersNames() {
        val type = sphere.nodes.getValue("UserGroup")
        val query = TableQuery(
            search = "  ",
            sort = SphereSort("name", descending = true),
            filters = listOf(SphereFilter("code", Operator.GTE, " B "), SphereFilter("name", Operator.EQ, " "), SphereFilter("nope", Operator.EQ, "x")),
            page = 2,
            size = 24,
        )
        // The blank search, the blank name filter and the unknown field are all dropped, and " B "
        // is trimmed. The offset is page times size: 2 × 24 = 48. Field names and the direction go
        // out in the server's upper-case names.
        assertEquals(
            """{"limit":24,"offset":48,"linkedTo":{"field":"APPUSERS","pid":"U1"},"orderBy":[{"field":"NAME","direction":"DESC"}],""" +
                """"filters":[{"field":"CODE","value":"B","operator":"GTE"}]}""",
            searchRequest(type, query, "ACME", LinkedRows("APPUSERS", "U1", "ann")).toString(),
        )
        // With no page or size given, the request uses limit 30 and offset 0, and exact matching
        // is sent alongside the term.
        assertEquals("""{"limit":30,"offset":0,"searchTerm":"ops","matchExact":true}""", searchRequest(type, TableQuery("ops", exact = true), "ACME").toString())
    }

    @Test
    fun aRowReadsItsToOneLinksInPlaceAndAWindowOfEachList() {
        val type = sphere.nodes.getValue("UserGroup")
        val held = setOf("USER_GROUP_READ", "APP_USER_READ")
        // The final 30 sets the limit of each list window.
        val read = linksRead(sphere, type, readableLinks(sphere, type, held), held, "G1", "ACME", 30)
        assertEquals(mapOf("appusers" to "c0"), read.aliases)
        // The list's request is passed as its own variable, c0, linking back to the row through
        // the reverse field.
        assertEquals("""{"pid":"G1","c0":{"linkedTo":{"field":"USERGROUPS","pid":"G1"},"limit":30}}""", read.variables.toString())
        // The to-one createdBy is selected inside the row itself, not read by a separate search.
        assertTrue(read.document.startsWith("query SphereLinks(\$pid: ID!, \$c0: AppUserSearchRequestInput!) {\n  userGroup(pid: \$pid) {\n    pid\n    createdBy {\n"))
        assertTrue(read.document.contains("  c0: searchAppUsers(request: \$c0) {\n    totalRows\n    rows {\n"))
    }

    @Test
    fun levelsShowWhatTheirSettingsLetThrough() {
        fun node(key: String, text: String, group: String? = null, link: String? = null) =
            ViewNode(key, NodeKind.ROW, "AppUser", text, "", "#000000", 1.0, false, group = group, link = link)
        val hub = node("#hub", "hub")
        val tenant = LayerState("t", NodeKind.TENANT, "Tenant", hub, items = listOf(node("a", "b2"), node("m", "a1", group = "more")))
        // Items in the more group stay hidden until showMore is set.
        assertEquals(listOf("a"), shownNodes(tenant).nodes.map { it.key })
        // AZ orders by text, so a1 comes before b2.
        assertEquals(listOf("m", "a"), shownNodes(tenant.copy(showMore = true, order = Order.AZ)).nodes.map { it.key })

        val rows = (1..5).map { node("r$it", "item $it", link = if (it % 2 == 0) "even" else "odd") }
        val row = LayerState("r", NodeKind.ROW, "AppUser", hub, items = rows, hidden = listOf("even"), query = TableQuery(page = 7, size = 2))
        // A page past the end falls back to the last one there is.
        val shown = shownNodes(row)
        // Hiding the even links leaves r1, r3 and r5, so total is 3. With size 2, page 7 is past
        // the end and falls back to the last page, which starts at index 2 and holds r5.
        assertEquals(listOf("r5"), shown.nodes.map { it.key })
        assertEquals(3, shown.total)
        assertEquals(2, shown.from)
    }

    @Test
    fun onlyReadableTablesWithAScreenOrListedAreOffered() {
        val held = setOf("APP_USER_READ", "USER_GROUP_READ", "AUDIT_HEADER_READ", "REPORT_READ")
        val (tables, more) = visibleTables(sphere, held, listOf("Users"), listOf("UserGroup", "AuditHeader"))
        // UserGroup, listed by name, comes before AppUser, which comes in through the Users list;
        // AuditHeader is readable but goes only to more.
        assertEquals(listOf("UserGroup", "AppUser"), tables.map { it.entity })
        assertEquals(listOf("AuditHeader"), more.map { it.entity })
    }
}

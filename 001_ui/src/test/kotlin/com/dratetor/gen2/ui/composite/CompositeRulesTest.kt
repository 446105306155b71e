package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.Arithmetic
import com.dratetor.gen2.ui.composite.lines.LineRow
import com.dratetor.gen2.ui.composite.lines.LineTotal
import com.dratetor.gen2.ui.composite.lines.LinesSpec
import com.dratetor.gen2.ui.composite.lines.LinesState
import com.dratetor.gen2.ui.composite.lines.TotalRound
import com.dratetor.gen2.ui.composite.lines.computedText
import com.dratetor.gen2.ui.composite.lines.lineProblems
import com.dratetor.gen2.ui.composite.lines.toLine
import com.dratetor.gen2.ui.composite.lines.withTotals
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.format.MoneyRule
import com.dratetor.gen2.ui.generated.composites.groupsComposite
import com.dratetor.gen2.ui.format.RoundingMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CompositeRulesTest {
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    private val root = groupsComposite.node
    private val lines = root.children.first { it.presentation == Presentation.LINES }
    private val links = root.children.first { it.presentation == Presentation.LINKS }

    @Test
    fun aReadRecordWritesBackItsEditsLinksAndLinesButNotWhatIsDerivedOrStruck() {
        val loaded = json("""{"pid":"G1","lck":3,"code":"OPS","name":"Operations","createdBy":{"pid":"U-ADA","username":"ada"}}""")
        var tree = rootPopulated(FormTree(), root, loaded)
        assertEquals("OPS", tree.value("code"))
        assertEquals("U-ADA", tree.value("createdBy"))
        val read = listOf(
            toLine(lines, json("""{"pid":"L1","lck":0,"level":"READ","fcp":{"pid":"F1","code":"SCREEN_A"}}"""), 0),
            toLine(lines, json("""{"pid":"L2","lck":5,"level":"WRITE","fcp":{"pid":"F2","code":"SCREEN_B"}}"""), 1).copy(removed = true),
        )
        tree = tree.copy(
            values = tree.values + ("name" to "Ops team"),
            lines = mapOf(lines.path to LinesState("G1", read, touched = true)),
            sets = mapOf(links.path to listOf(json("""{"pid":"U-BEN","username":"ben"}"""), json("""{"pid":""}"""))),
        )
        val input = buildNode(root, tree, mapOf("" to loaded), NodeMode.EDIT)!!
        assertEquals(
            json("""{"lck":3,"code":"OPS","name":"Ops team","appusers":[{"pid":"U-BEN"}],
                "screenUserGroupLinks":[{"pid":"L1","lck":0,"fcp":{"pid":"F1"},"level":"READ"}]}"""),
            input,
        )
    }

    @Test
    fun aPartBuildsByItsModeAndAMissingRequiredPartIsNamed() {
        val child = NodeSpec(
            "owner", "Owner", entity = "AppUser", entityLabel = "App User", displayFields = listOf("username"),
            presentation = Presentation.DIALOG, required = true, tenantOwned = true,
            modes = listOf(NodeMode.PICK, NodeMode.EDIT, NodeMode.CREATE),
            fields = listOf(CompositeFieldSpec("owner.username", "username", "Username", Control.TEXT)),
        )
        val top = NodeSpec("", "Top", entity = "Top", entityLabel = "Top", displayFields = emptyList(), presentation = Presentation.INLINE, children = listOf(child))
        val tenant = TenantRef("tenant", "code", "ACME")
        // Nothing linked or typed: the required part is reported by its label.
        assertEquals(listOf("Owner"), missingRequired(top, FormTree(), emptyMap(), NodeMode.CREATE))
        // Picked: only the link goes out.
        val picked = FormTree(linked = mapOf("owner" to identity("U-1")), values = mapOf("owner.username" to "ignored"))
        assertEquals(json("""{"owner":{"pid":"U-1"}}"""), buildNode(top, picked, emptyMap(), NodeMode.CREATE))
        // Edited: its pid, the lock it was read with and its fields.
        val edited = picked.withMode("owner", NodeMode.EDIT)
        assertEquals(
            json("""{"owner":{"pid":"U-1","lck":7,"username":"ignored"}}"""),
            buildNode(top, edited, mapOf("owner" to json("""{"pid":"U-1","lck":7}""")), NodeMode.CREATE),
        )
        // Created: its fields and, being tenant-owned, the tenant relation.
        val created = FormTree(values = mapOf("owner.username" to "new")).withMode("owner", NodeMode.CREATE)
        assertEquals(
            json("""{"owner":{"username":"new","tenant":{"code":"ACME"}}}"""),
            buildNode(top, created, emptyMap(), NodeMode.CREATE, tenant),
        )
        assertEquals(emptyList<String>(), missingRequired(top, created, emptyMap(), NodeMode.CREATE))
    }

    private val rule = MoneyRule(2, RoundingMode.HALF_UP)
    private val amount = CompositeFieldSpec(
        "items.amount", "amount", "Amount", Control.DECIMAL, scale = 2,
        compute = Arithmetic.Binary('*', Arithmetic.Name("qty"), Arithmetic.Name("price")),
    )
    private val grid = NodeSpec(
        "items", "Items", entity = "Item", entityLabel = "Item", displayFields = emptyList(), presentation = Presentation.LINES,
        fields = listOf(
            CompositeFieldSpec("items.qty", "qty", "Qty", Control.DECIMAL, required = true),
            CompositeFieldSpec("items.price", "price", "Price", Control.DECIMAL),
            amount,
        ),
    )

    private fun line(key: Int, qty: String, price: String, removed: Boolean = false) =
        LineRow(key, values = mapOf("qty" to qty, "price" to price), removed = removed)

    @Test
    fun lineTotalsRoundPerLineOrOnceAndCombineEarlierTotals() {
        val each = Arithmetic.Binary('*', Arithmetic.Name("qty"), Arithmetic.Name("price"))
        val spec = LinesSpec(
            "", "", orphanRemoval = true,
            totals = listOf(
                LineTotal(each, "byLine", "byLine", "By line", round = TotalRound.LINE, rule = rule),
                LineTotal(each, "once", "once", "Once", round = TotalRound.DOCUMENT, rule = rule),
                LineTotal(Arithmetic.Binary('-', Arithmetic.Name("byLine"), Arithmetic.Name("once")), "gap", "gap", "Gap", combines = true, rule = rule),
            ),
        )
        // Two lines of 0.005 each (and a struck one that counts for nothing).
        val rows = listOf(line(0, "1", "0.005"), line(1, "1", "0.005"), line(2, "100", "1", removed = true))
        val tree = withTotals(FormTree(), spec, LinesState("", rows, touched = true))
        assertEquals("0.02", tree.value("byLine"))
        assertEquals("0.01", tree.value("once"))
        assertEquals("0.01", tree.value("gap"))
        // An owned set the user has not touched keeps the totals it was read with.
        assertEquals(FormTree(), withTotals(FormTree(), spec, LinesState("G1", rows)))
    }

    @Test
    fun aFormulaCellShowsNothingUntilItsInputsAndALineMissesItsRequiredCells() {
        assertEquals("", computedText(amount, line(0, "", ""), rule))
        assertEquals("7.50", computedText(amount, line(0, "3", "2.5"), rule))
        val problems = lineProblems(grid, LinesState("", listOf(line(4, "", "1"), line(5, "", "1", removed = true))))
        assertEquals(mapOf("items.4.qty" to "Qty is required on every line"), problems)
        assertNull(problems["items.5.qty"])
    }
}

/*
 * Checks how a groups composite record becomes the input a save sends. rootPopulated loads the
 * read JSON into a FormTree. The test then edits a value, replaces the lines and sets the link
 * set. buildNode in EDIT mode writes the tree back as one JSON object, which is compared whole.
 */
package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.LinesState
import com.dratetor.gen2.ui.composite.lines.toLine
import com.dratetor.gen2.ui.generated.composites.groupsComposite
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CompositeRulesTest {
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    private val root = groupsComposite.node
    /**
     * lines and links are the root's first children presented as LINES and as LINKS; first throws
     * if there is none.
     */
    private val lines = root.children.first { it.presentation == Presentation.LINES }
    private val links = root.children.first { it.presentation == Presentation.LINKS }

    @Test
    fun aReadRecordWritesBackItsEditsLinksAndLinesButNotWhatIsDerivedOrStruck() {
        val loaded = json("""{"pid":"G1","lck":3,"code":"OPS","name":"Operations","createdBy":{"pid":"U-ADA","username":"ada"}}""")
        var tree = rootPopulated(FormTree(), root, loaded)
        assertEquals("OPS", tree.value("code"))
        // A reference field is held in the tree by its pid alone.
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
        // Expected: lck as read, the edited name, only pids for members and for each line's fcp,
        // and no root pid, no createdBy and no struck line.
        assertEquals(
            json("""{"lck":3,"code":"OPS","name":"Ops team","appusers":[{"pid":"U-BEN"}],
                "screenUserGroupLinks":[{"pid":"L1","lck":0,"fcp":{"pid":"F1"},"level":"READ"}]}"""),
            input,
        )
    }
}

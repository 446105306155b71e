/*
 * Checks legal documents from both ends: LegalPage drawn over a TestServer graph, parseLegalSet
 * turning JSON into documents of typed blocks, shown choosing a document by id, and inlineParts
 * splitting inline markup. The UI test loads the set through LegalLibrary first, so the title it
 * waits for comes from the same data the page shows.
 */
package com.dratetor.gen2.ui.legal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.runComposeUiTest
import com.dratetor.gen2.ui.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.compose.KoinIsolatedContext

@OptIn(ExperimentalTestApi::class)
class LegalTest {
    @Test
    fun thePageShowsTheDocumentAskedFor() = runComposeUiTest {
        TestServer.fresh()
        val app = TestServer.graph()
        // The set that the app's library loads, then the page over it, asked for the privacy notice
        // (which the account screens link to, and which is not the set's first, shown by default).
        val set = runBlocking { app.koin.get<LegalLibrary>().load() }
        setContent { KoinIsolatedContext(app) { LegalPage("privacy", {}, null, null) } }
        // The title must match a heading node, so the same text elsewhere on the page does not
        // count.
        val title = hasText(set.find("privacy")!!.title) and isHeading()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(title).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun parsesEveryBlockKindAndFallsBackToTheFirstDocument() {
        val set = parseLegalSet(
            """{"version":"3","date":"2024-01-01","email":"help@x.test","groups":["Terms"],
               "documents":[{"id":"terms","title":"Terms","group":"Terms","summary":"s","sections":[
                 {"heading":"One","blocks":["plain",{"h":"Head"},{"note":"Mind"},{"list":["a","b"]},
                   {"steps":["c"]},{"table":{"head":["k","v"],"rows":[["1","2"]]}},{"other":1}]}]},
                 {"id":"privacy","title":"Privacy","group":"Terms","summary":"","sections":[]}]}""",
        )
        // Each JSON block shape maps to its own LegalBlock kind, and a bare string becomes a
        // paragraph; the unknown other object becomes an empty paragraph instead of failing the
        // parse.
        assertEquals(
            listOf(
                LegalBlock.Paragraph("plain"), LegalBlock.Heading("Head"), LegalBlock.Note("Mind"),
                LegalBlock.Bullets(listOf("a", "b")), LegalBlock.Steps(listOf("c")),
                LegalBlock.Table(listOf("k", "v"), listOf(listOf("1", "2"))), LegalBlock.Paragraph(""),
            ),
            set.documents[0].sections[0].blocks,
        )
        assertEquals("privacy", set.shown("privacy").id)
        // An unknown id and a null id both fall back to the first document.
        assertEquals("terms", set.shown("gone").id)
        assertEquals("terms", set.shown(null).id)
    }

    @Test
    fun inlineMarkupSplitsIntoLinksAndBold() {
        // Double brackets link to another document, with an optional label after the pipe; the
        // Markdown-style link goes outside; {email} becomes the Email part; and ** wraps bold text
        // that may itself hold links.
        assertEquals(
            listOf(
                InlinePart.Plain("See "), InlinePart.Document("terms", null), InlinePart.Plain(", "),
                InlinePart.Document("privacy", "our policy"), InlinePart.Plain(", "),
                InlinePart.External("site", "https://x.test/a"), InlinePart.Plain(" or "), InlinePart.Email,
                InlinePart.Bold(listOf(InlinePart.Plain("now "), InlinePart.Document("terms", null))),
            ),
            inlineParts("See [[terms]], [[privacy|our policy]], [site](https://x.test/a) or {email}**now [[terms]]**"),
        )
        // A link to a page that is not http(s) stays text.
        assertEquals(listOf(InlinePart.Plain("[x](ftp://y)")), inlineParts("[x](ftp://y)"))
    }
}

package com.dratetor.gen2.ui.legal

import com.dratetor.gen2.ui.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LegalTest {
    @Test
    fun theServedPagesLoadWithTheTermsAndPrivacyTheScreensLinkTo() = runBlocking {
        TestServer.fresh()
        val set = LegalLibrary(TestServer.client()).load()
        assertTrue(set.version.isNotBlank() && set.email.contains('@'))
        assertTrue(listOf("terms", "privacy").all { set.find(it) != null })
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
        assertEquals(
            listOf(
                LegalBlock.Paragraph("plain"), LegalBlock.Heading("Head"), LegalBlock.Note("Mind"),
                LegalBlock.Bullets(listOf("a", "b")), LegalBlock.Steps(listOf("c")),
                LegalBlock.Table(listOf("k", "v"), listOf(listOf("1", "2"))), LegalBlock.Paragraph(""),
            ),
            set.documents[0].sections[0].blocks,
        )
        assertEquals("privacy", set.shown("privacy").id)
        assertEquals("terms", set.shown("gone").id)
        assertEquals("terms", set.shown(null).id)
    }

    @Test
    fun inlineMarkupSplitsIntoLinksAndBold() {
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

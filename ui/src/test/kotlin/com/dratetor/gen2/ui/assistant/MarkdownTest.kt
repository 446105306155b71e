/*
 * Pins parseMarkdown's block splitting and inlineMarkdown's styling and linking. The block test
 * feeds one CRLF-ended text covering headings, paragraphs, rules, lists, quotes, tables and
 * fences. The inline tests check that markers style text only when paired, and that links form
 * only for http and https targets.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MarkdownTest {
    @Test
    fun blocksAreReadInOrder() {
        // Trace: closing hashes are dropped from "# Title ##". "#NoSpace" is no heading and joins
        // the paragraph. The wrapped item line joins with a space, and "+ b" continues the "-"
        // list. The ordered list keeps start 3 although its next item says 7. An extra table cell
        // is dropped and a short row is padded with "". The escaped pipe stays literal. The
        // unclosed ~~~ fence runs to the end. Line ends are turned into CRLF, so all this must
        // hold for CRLF input.
        val text = """
            # Title ##
            ## C#
            #NoSpace
            line one
            line two

            * * *
            - a
              wrapped
            + b
            3. x
            7. y
            > quoted
            > more
            | A | B |
            |---|:--:|
            | 1 | 2 \| 3 | extra |
            | only |
            ```kotlin
            val x = 1
            ```
            ~~~
            open
        """.trimIndent().replace("\n", "\r\n")
        assertEquals(
            listOf(
                MdBlock.Heading(1, "Title"),
                MdBlock.Heading(2, "C#"),
                MdBlock.Paragraph("#NoSpace\nline one\nline two"),
                MdBlock.Rule,
                MdBlock.Bullets(listOf("a wrapped", "b"), false, 1),
                MdBlock.Bullets(listOf("x", "y"), true, 3),
                MdBlock.Quote("quoted\nmore"),
                MdBlock.Table(listOf("A", "B"), listOf(listOf("1", "2 | 3"), listOf("only", ""))),
                MdBlock.Code("kotlin", "val x = 1"),
                MdBlock.Code("", "open"),
            ),
            parseMarkdown(text),
        )
    }

    @Test
    fun inlineMarkersStyleOnlyWhenClosed() {
        val code = SpanStyle(fontStyle = FontStyle.Normal)
        val link = TextLinkStyles()
        // Paired ** and * style their text, and backticks keep the inner * literal. Underscores
        // inside snake_case, a spaced lone *, escaped \* and a bare run of four stars stay plain.
        // That leaves exactly three spans.
        val styled = inlineMarkdown("**bold** *it* `a*b` snake_case_one 2 * 3 * 4 \\*x\\* ****", code, link)
        assertEquals("bold it a*b snake_case_one 2 * 3 * 4 *x* ****", styled.text)
        val spans = styled.spanStyles.map { styled.text.substring(it.start, it.end) to it.item }
        assertEquals(
            listOf(
                "bold" to SpanStyle(fontWeight = FontWeight.SemiBold),
                "it" to SpanStyle(fontStyle = FontStyle.Italic),
                "a*b" to code,
            ),
            spans,
        )
    }

    @Test
    fun onlyWebAddressesBecomeLinks() {
        // The javascript: link stays as raw text. The bare http address becomes a link without its
        // trailing full stop.
        val styled = inlineMarkdown("[site](https://a.example/x) [bad](javascript:alert) see http://b.example/y.", SpanStyle(), TextLinkStyles())
        assertEquals("site [bad](javascript:alert) see http://b.example/y.", styled.text)
        val links = styled.getLinkAnnotations(0, styled.length).map { (it.item as LinkAnnotation.Url).url }
        assertEquals(listOf("https://a.example/x", "http://b.example/y"), links)
    }
}

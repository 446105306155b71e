/*
 * Turns assistant text into a list of MdBlock values with parseMarkdown and draws them with
 * MarkdownText, which remembers the parsed blocks per text and picks a layout for each block kind.
 * Headings, paragraphs, list items, quotes and table cells all pass through inlineMarkdown, which
 * builds an AnnotatedString with code, bold, italic and link spans. Fenced code is drawn as raw
 * monospace text. MarkdownTable sizes columns from cell lengths so that separately laid out rows
 * line up. Block recognition relies on the regexes at the end of the file, and the parser tests
 * them in a fixed order.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Small GFM-oriented parser for the assistant's output, covering fenced code,
 * ATX headings, rules, lists, quotes, and pipe tables.
 */
internal fun parseMarkdown(text: String): List<MdBlock> {
    // Only CRLF pairs are normalised; any other line ending stays inside the text of a line.
    val lines = text.replace("\r\n", "\n").split('\n')
    val out = ArrayList<MdBlock>()
    val paragraph = ArrayList<String>()

    fun flushParagraph() {
        // Paragraph lines keep their own indentation until the join, then only the outer ends of
        // the whole paragraph are trimmed; calling this with nothing buffered just clears.
        if (paragraph.isNotEmpty()) out.add(MdBlock.Paragraph(paragraph.joinToString("\n").trim()))
        paragraph.clear()
    }

    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()

        // Fences are checked before every other rule, so heading, list or table syntax inside a
        // code block stays literal.
        if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
            flushParagraph()
            // The closing line only needs to start with the same three characters, so a block
            // opened with "```" is not closed by "~~~"; text after the opener, such as "kotlin" in
            // "```kotlin", becomes lang.
            val fence = trimmed.take(3)
            val lang = trimmed.drop(3).trim()
            val body = ArrayList<String>()
            i++
            while (i < lines.size && !lines[i].trim().startsWith(fence)) {
                body.add(lines[i])
                i++
            }
            out.add(MdBlock.Code(lang, body.joinToString("\n")))
            // Skips the closing fence; when the inner loop ran off the end, this leaves i past
            // lines.size, which ends the outer loop.
            i++
            continue
        }

        if (trimmed.isEmpty()) {
            flushParagraph()
            i++
            continue
        }

        when {
            // The heading test runs on the trimmed line, so an indented "  ## Setup ##" still
            // yields level 2 and text "Setup".
            HEADING.matches(trimmed) -> {
                flushParagraph()
                val match = HEADING.find(trimmed)!!
                out.add(MdBlock.Heading(match.groupValues[1].length, match.groupValues[2]))
                i++
            }
            // Checked against the untrimmed line, so more than three leading spaces is not a rule;
            // it comes before the list case because "- - -" would also match BULLET.
            RULE.matches(line) -> {
                flushParagraph()
                out.add(MdBlock.Rule)
                i++
            }
            // A pipe row followed by a divider row is the smallest valid GFM table.
            trimmed.startsWith("|") &&
                i + 1 < lines.size &&
                TABLE_DIVIDER.matches(lines[i + 1]) -> {
                flushParagraph()
                // The divider is skipped by i += 2, then rows are collected until the first line
                // that does not start with a pipe.
                val header = cells(trimmed)
                i += 2
                val rows = ArrayList<List<String>>()
                while (i < lines.size && lines[i].trim().startsWith("|")) {
                    val cells = cells(lines[i].trim())
                    val normalized = ArrayList<String>(header.size)
                    // Every row is padded with empty cells or cut to the header width, so a
                    // three-cell header and the row "| a |" give ["a", "", ""].
                    for (column in header.indices) normalized.add(cells.getOrElse(column) { "" })
                    rows.add(normalized)
                    i++
                }
                out.add(MdBlock.Table(header, rows))
            }
            trimmed.startsWith(">") -> {
                flushParagraph()
                val body = ArrayList<String>()
                while (i < lines.size && lines[i].trim().startsWith(">")) {
                    // Only the marker and one following space are removed, so "> > deep" keeps ">
                    // deep" as quote text; the body is later shown as inline text, not parsed
                    // again as blocks.
                    body.add(lines[i].trim().removePrefix(">").removePrefix(" "))
                    i++
                }
                out.add(MdBlock.Quote(body.joinToString("\n")))
            }
            BULLET.matches(line) || NUMBERED.matches(line) -> {
                flushParagraph()
                // The kind is fixed by the first line: in an ordered list, an unindented bullet
                // line ends the list, while one indented by two spaces is joined to the last item.
                val ordered = NUMBERED.matches(line)
                // The first number sets the start, so a list beginning "3." is shown as 3, 4, 5
                // whatever numbers the later lines carry.
                val start = if (ordered) NUMBERED.find(line)!!.groupValues[1].toIntOrNull() ?: 1 else 1
                val items = ArrayList<String>()
                while (i < lines.size) {
                    val candidate = lines[i]
                    val item = if (ordered) NUMBERED.find(candidate)?.groupValues?.get(2)
                        else BULLET.find(candidate)?.groupValues?.get(1)
                    if (item != null) {
                        items.add(item)
                    } else {
                        // Wrapped prose may be indented; plain blank lines end the list.
                        if (!candidate.startsWith("  ") || candidate.isBlank() || items.isEmpty()) break
                        // Continuation text is trimmed and joined with one space, so "- one"
                        // followed by "  two" becomes the item "one two".
                        items[items.lastIndex] = items.last() + " " + candidate.trim()
                    }
                    i++
                }
                out.add(MdBlock.Bullets(items, ordered, start))
            }
            else -> {
                // Lines matching no block rule are buffered untrimmed; the next block or blank
                // line flushes them as one paragraph.
                paragraph.add(line)
                i++
            }
        }
    }

    // Flushes text still buffered when the input ends without a blank line.
    flushParagraph()
    return out
}

/** Split a GFM pipe row without turning escaped `\|` inside a cell into a column break. */
private fun cells(row: String): List<String> {
    // Outer pipes are optional, so "| a | b" splits into the same cells as "| a | b |".
    val trimmed = row.trim().removePrefix("|").removeSuffix("|")
    // The lookbehind keeps "\|" from splitting, then the escape is removed, so "| a | b\|c |"
    // yields ["a", "b|c"].
    return trimmed.split(Regex("""(?<!\\)\|""")).map { it.trim().replace("\\|", "|") }
}

/** Inline styles for code spans, bold, italic and links; the remaining text keeps the caller's style. */
internal fun inlineMarkdown(
    text: String,
    code: SpanStyle,
    link: TextLinkStyles
): AnnotatedString = buildAnnotatedString {
    // Scans left to right; ordinary characters gather in plain and are appended only when a styled
    // span starts or the input ends, which keeps them in order with the spans.
    var i = 0
    val plain = StringBuilder()

    fun flush() {
        if (plain.isNotEmpty()) append(plain.toString())
        plain.setLength(0)
    }

    while (i < text.length) {
        val here = text.substring(i)
        // A backslash before one of these characters emits that character literally and skips
        // both, so "\*" never opens italic; any other backslash is kept as is.
        if (here.startsWith("\\") && here.length > 1 && "\\`*_[]()#|".contains(here[1])) {
            plain.append(here[1])
            i += 2
            continue
        }
        if (here.startsWith("`")) {
            // Code span content is taken verbatim up to the next backtick, with no inline parsing;
            // an unmatched backtick falls through and is emitted as plain text at the end of the
            // loop.
            val end = text.indexOf('`', i + 1)
            if (end > i) {
                flush()
                withStyle(code) { append(text.substring(i + 1, end)) }
                i = end + 1
                continue
            }
        }
        // Tested before single markers so that "**" is never read as two italic markers.
        if (here.startsWith("**") || here.startsWith("__")) {
            // Bold closes with the same marker it opened with.
            val marker = here.take(2)
            val end = text.indexOf(marker, i + 2)
            // Requires at least one character between the markers, so "****" emits "**" literally;
            // the inner text is parsed recursively so code, links and italic can nest inside bold.
            if (end > i + 2) {
                flush()
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                    append(inlineMarkdown(text.substring(i + 2, end), code, link))
                }
                i = end + 2
                continue
            }
            plain.append(marker)
            i += 2
            continue
        }
        // A marker followed by whitespace, as in "a * b", skips this branch and takes the plain
        // character path.
        if ((here.startsWith("*") || here.startsWith("_")) && here.length > 1 && !here[1].isWhitespace()) {
            val marker = here[0]
            val end = text.indexOf(marker, i + 1)
            // `_` inside a word such as `snake_case_one` is not an italic marker.
            val intra = marker == '_' && i > 0 && text[i - 1].isLetterOrDigit()
            // The closer is the next identical character and must not follow whitespace, so
            // "*word*" becomes italic but "*a *" stays literal.
            if (end > i + 1 && !intra && !text[end - 1].isWhitespace()) {
                flush()
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                    append(inlineMarkdown(text.substring(i + 1, end), code, link))
                }
                i = end + 1
                continue
            }
            plain.append(marker)
            i += 1
            continue
        }
        if (here.startsWith("[")) {
            // Link text runs to the first "](" and the URL to the first ')' after it, so a URL
            // containing ')' is cut there; link text is appended raw, without inline styles.
            val textEnd = text.indexOf("](", i)
            val linkEnd = if (textEnd > i) text.indexOf(')', textEnd + 2) else -1
            val url = if (linkEnd > textEnd) text.substring(textEnd + 2, linkEnd).trim() else ""
            if (textEnd > i && linkEnd > textEnd && url.isSafeUrl()) {
                flush()
                withLink(LinkAnnotation.Url(url, link)) {
                    append(text.substring(i + 1, textEnd))
                }
                i = linkEnd + 1
                continue
            }
            // On failure only the '[' is consumed, so the rest, including any bare URL in the
            // parentheses, is still scanned.
            plain.append('[')
            i += 1
            continue
        }
        if (here.startsWith("https://") || here.startsWith("http://")) {
            val span = here.indexOfFirst { it.isWhitespace() || it == ')' || it == '>' }.let {
                if (it < 0) here.length else it
            }
            val url = here.substring(0, span).trimEnd('.', ',', ';', ':')
            flush()
            withLink(LinkAnnotation.Url(url, link)) { append(url) }
            // The URL always keeps its scheme prefix, so i moves forward by at least that length.
            i += url.length
            continue
        }
        plain.append(text[i])
        i++
    }
    flush()
}

private fun String.isSafeUrl(): Boolean =
    startsWith("https://") || startsWith("http://")

@Composable
fun MarkdownText(text: String, modifier: Modifier = Modifier) {
    // Parsing is keyed on text, so it reruns only when the text changes; the styles below follow
    // the current theme on every composition.
    val blocks = remember(text) { parseMarkdown(text) }
    val scheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val codeSpan = SpanStyle(fontFamily = FontFamily.Monospace, background = scheme.surfaceVariant)
    val linkStyle = TextLinkStyles(
        SpanStyle(color = scheme.primary, textDecoration = TextDecoration.Underline)
    )

    // One SelectionContainer around the whole column lets a selection span several blocks.
    SelectionContainer(modifier) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (block in blocks) when (block) {
                is MdBlock.Heading -> Text(
                    inlineMarkdown(block.text, codeSpan, linkStyle),
                    style = when (block.level) {
                        // Levels 3 to 6 all use titleSmall.
                        1 -> typography.titleLarge
                        2 -> typography.titleMedium
                        else -> typography.titleSmall
                    },
                    fontWeight = FontWeight.SemiBold
                )
                is MdBlock.Paragraph -> Text(
                    inlineMarkdown(block.text, codeSpan, linkStyle),
                    style = typography.bodyLarge
                )
                is MdBlock.Bullets -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    block.items.forEachIndexed { index, item ->
                        Row {
                            // The marker column has a fixed width so item text lines up; ordered
                            // items show start + index, so start 3 gives "3.", "4.", "5.".
                            Text(
                                if (block.ordered) "${block.start + index}." else "•",
                                modifier = Modifier.width(24.dp),
                                style = typography.bodyLarge
                            )
                            Text(
                                inlineMarkdown(item, codeSpan, linkStyle),
                                modifier = Modifier.weight(1f),
                                style = typography.bodyLarge
                            )
                        }
                    }
                }
                is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // IntrinsicSize.Min on the Row gives it the height of the text, so
                    // fillMaxHeight makes the bar exactly as tall as the quote.
                    Box(
                        Modifier
                            .width(3.dp)
                            .fillMaxHeight()
                            .background(scheme.outlineVariant)
                    )
                    Text(
                        inlineMarkdown(block.text, codeSpan, linkStyle),
                        modifier = Modifier.padding(start = 10.dp),
                        style = typography.bodyLarge,
                        color = scheme.onSurfaceVariant
                    )
                }
                is MdBlock.Code -> Box(
                    Modifier
                        .fillMaxWidth()
                        .background(scheme.surfaceVariant, RoundedCornerShape(8.dp))
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp)
                ) {
                    // Code text is shown without wrapping inside the horizontally scrollable box.
                    Text(
                        block.text,
                        style = typography.bodyMedium,
                        fontFamily = FontFamily.Monospace
                    )
                }
                is MdBlock.Table -> MarkdownTable(block, codeSpan, linkStyle)
                MdBlock.Rule -> HorizontalDivider()
            }
        }
    }
}

@Composable
private fun MarkdownTable(
    table: MdBlock.Table,
    codeSpan: SpanStyle,
    linkStyle: TextLinkStyles
) {
    val scheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val border = scheme.outlineVariant
    // Widths are remembered per table: each column gets 8 dp per character of its longest cell,
    // header included, plus 24 dp, clamped to 72–280 dp. A 10-character cell gives 104 dp, a
    // 2-character cell gives 72 dp and a 40-character cell gives 280 dp.
    val columnWidths = remember(table) {
        table.header.indices.map { column ->
            val content = (listOf(table.header) + table.rows).maxOf { row ->
                row.getOrElse(column) { "" }.length
            }
            (content * 8 + 24).coerceIn(72, 280).dp
        }
    }
    // The whole table scrolls sideways inside one rounded border, since the column widths can add
    // up to more than the available width.
    Box(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .border(1.dp, border, RoundedCornerShape(8.dp))
    ) {
        Column {
            Row(Modifier.background(scheme.surfaceVariant)) {
                table.header.forEachIndexed { column, cell ->
                    Text(
                        inlineMarkdown(cell, codeSpan, linkStyle),
                        modifier = Modifier
                            .width(columnWidths[column])
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        style = typography.labelLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // Each body row is preceded by a divider, and odd row indices (the second, fourth and
            // so on) get a faint tint.
            table.rows.forEachIndexed { rowIndex, row ->
                HorizontalDivider(color = border)
                Row(
                    Modifier.background(
                        if (rowIndex % 2 == 1) scheme.surfaceVariant.copy(alpha = 0.35f)
                        else Color.Transparent
                    )
                ) {
                    row.forEachIndexed { column, cell ->
                        Text(
                            inlineMarkdown(cell, codeSpan, linkStyle),
                            modifier = Modifier
                                .width(columnWidths.getOrElse(column) { 120.dp })
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            style = typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Up to three leading spaces, a -, * or + marker and at least one space; group 1 is the item text,
 * so "-item" is not a bullet.
 */
private val BULLET = Regex("""^\s{0,3}[-*+]\s+(.*)$""")
/**
 * One to four digits followed by '.' or ')'; group 1 is the number and group 2 the text, so
 * "12345. x" stays a paragraph line.
 */
private val NUMBERED = Regex("""^\s{0,3}(\d{1,4})[.)]\s+(.*)$""")
/**
 * A space is required after the hashes, and trailing hashes preceded by a space are stripped.
 * "#Title" and seven hashes fall through to a paragraph.
 */
private val HEADING = Regex("""^(#{1,6})\s+(.*?)(?:\s+#+)?\s*$""")
/**
 * The backreference requires the same character three or more times with optional spaces, so "***"
 * and "- - -" match but "-*-" does not.
 */
private val RULE = Regex("""^\s{0,3}([-*_])(\s*\1){2,}\s*$""")
/**
 * Each cell needs at least two dashes with optional alignment colons, and outer pipes are
 * optional, so "|---|:--:|" matches but "|-|" does not.
 */
private val TABLE_DIVIDER = Regex("""^\s*\|?\s*:?-{2,}:?\s*(\|\s*:?-{2,}:?\s*)*\|?\s*$""")

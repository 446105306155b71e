/*
 * Renders the legal pages screen. LegalPage loads a LegalSet from the injected LegalLibrary, keeps
 * the result and a failure flag in remembered state, and passes both to LegalPageContent.
 * LegalPageContent shows an error, a spinner or the loaded set; depending on width, Nav sits
 * beside the Article or a DocumentChoice picker sits above it. Article renders a document's
 * sections through Block, and every text-bearing block goes through InlineText, which builds
 * link-bearing text with inlineParts and appendParts. The page never stores which document is
 * selected: it shows whatever `doc` resolves to through LegalSet.shown, and switching documents is
 * reported through the onOpen callback with a document id.
 */
package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.auth.AlertTone
import com.dratetor.gen2.ui.auth.AppWordmark
import com.dratetor.gen2.ui.auth.AuthAlert
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.lock.Lights
import com.dratetor.gen2.ui.platform.openHomePage
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.theme.LocalAppTheme
import com.dratetor.gen2.ui.theme.LocalThemeTokens
import com.dratetor.gen2.ui.theme.ThemeTokens
import com.dratetor.gen2.ui.theme.localAppTheme
import java.util.concurrent.CancellationException
import org.koin.compose.koinInject

/**
 * Width at which the navigation moves beside the article. For example, a 900dp box gets the
 * side-by-side layout and an 899dp box gets the picker above the article.
 */
private val NavBeside: Dp = 900.dp

/**
 * Entry point of the screen. `doc` is passed unchanged to LegalSet.shown. The back and leave
 * buttons are drawn only when onBack and leave are non-null.
 */
@Composable
fun LegalPage(doc: String?, onOpen: (String) -> Unit, onBack: (() -> Unit)?, leave: Pair<String, () -> Unit>?) {
    val library = koinInject<LegalLibrary>()
    val tokens = LocalAppTheme.current.tokens
    // Null means the set has not arrived yet. Together with `failed`, this gives the three states
    // that LegalPageContent branches on.
    val setState = remember { mutableStateOf<LegalSet?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Keyed on the library instance, so the load runs once per composition and runs again only if
    // a different LegalLibrary is injected.
    LaunchedEffect(library) {
        try { setState.value = library.load() } catch (e: Exception) {
            // Rethrowing cancellation means that leaving the screen mid-load ends the coroutine
            // normally instead of being shown as a load error.
            if (e is CancellationException) throw e
            failed.value = true            // leave the set null and mark the load as failed
        }
    }

    Box(
        Modifier.fillMaxSize().background(tokens.bgDefault),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn before the content, so the scrolling page paints over it in the Box.
        Lights()
        // BoxWithConstraints gives LegalPageContent its maxWidth, which decides the wide or narrow
        // layout.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            LegalPageContent(doc, onBack, leave, setState, failed, onOpen)
        }
    }
}

/** Grouped nav: each group heading, then its docs as selectable rows. */
@Composable
private fun Nav(
    set: LegalSet,
    current: String?,
    onOpen: (String) -> Unit,
    modifier: Modifier,
) {
    val t = LocalAppTheme.current.tokens
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Legal", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
        // Groups appear in the order set.groups gives them, and each lists only the documents that
        // inGroup returns for it.
        set.groups.forEach { group ->
            Text(
                group.uppercase(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                color = t.textSecondary,
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            )
            set.inGroup(group).forEach { doc ->
                val selected = doc.id == current
                // The unselected row still gets a background, fully transparent, so selected and
                // unselected rows differ only in colour. Because clickable comes before padding,
                // the padding is part of the tap area.
                Text(
                    doc.title,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (selected) t.primaryLight else t.textPrimary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (selected) t.primary.copy(alpha = 0.14f) else t.bgDefault.copy(alpha = 0f),
                            RoundedCornerShape(8.dp),
                        )
                        .clickable(role = Role.Button) { onOpen(doc.id) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/** Renders one structured [block]. */
@Composable
private fun Block(
    block: LegalBlock,
    set: LegalSet,
    onOpen: (String) -> Unit,
) {
    val appTheme = LocalAppTheme.current
    // Paragraphs, notes, list items and table cells all go through InlineText, so document,
    // external and e-mail links work in each of them; headings are plain Text without links.
    when (block) {
        is LegalBlock.Paragraph -> InlineText(block.text, set, onOpen)

        // Real headings are navigable / announced as headings for TalkBack.
        is LegalBlock.Heading ->
            Text(
                block.text,
                modifier = Modifier.padding(top = 6.dp).semantics { heading() },
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )

        is LegalBlock.Note ->
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = appTheme.tokens.warning.copy(alpha = 0.12f),
                contentColor = appTheme.tokens.textPrimary,
                border = BorderStroke(1.dp, appTheme.tokens.warning.copy(alpha = 0.4f)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Merging descendants lets a screen reader read the whole note as one element.
                Column(
                    modifier = Modifier.padding(12.dp).semantics(mergeDescendants = true) {},
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    InlineText(block.note(), set, onOpen)
                }
            }

        is LegalBlock.Bullets ->
            Items(block.items.map { "•" to it }, set, onOpen)

        is LegalBlock.Steps ->
            Items(
                block.items.mapIndexed { i, it -> "${i + 1}." to it },
                set, onOpen,
            )

        is LegalBlock.Table -> TableBlock(block, set, onOpen)
    }
}

/** Text of this note. */
private fun LegalBlock.Note.note(): String = text

// Lays out each labelled entry as a row: the label in the secondary text colour,
// followed by the entry text.
@Composable
private fun Items(items: List<Pair<String, String>>, set: LegalSet, onOpen: (String) -> Unit) {
    // Each entry becomes one Row, so markers and bodies stay paired even when a body wraps onto
    // several lines.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { (marker, body) ->
            Row {
                // The fixed 28dp width, which includes the 8dp start padding, keeps every body
                // starting at the same x whether the marker is "•" or "10.".
                Text(
                    marker,
                    modifier = Modifier
                        .width(28.dp)
                        .padding(start = 8.dp),
                    color = LocalAppTheme.current.tokens.textSecondary,
                )
                // The weight gives the body all the width left after the marker, so long text
                // wraps inside that column instead of overflowing.
                Box(Modifier.weight(1f)) { InlineText(body, set, onOpen) }
            }
        }
    }
}

/**
 * Previous and next follow the order of set.documents. For the first document, i is 0, so previous
 * is null and next is documents[1]. For the last document, next is null. If `current` is not in
 * the list, indexOf returns -1, which yields no previous and the first document as next.
 */
@Composable
private fun Pager(set: LegalSet, current: LegalDocument, onOpen: (String) -> Unit) {
    val i = set.documents.indexOf(current)
    val previous = set.documents.getOrNull(i - 1)
    val next = set.documents.getOrNull(i + 1)
    HorizontalDivider(Modifier.padding(top = 18.dp), color = LocalAppTheme.current.tokens.divider)
    Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // Under SpaceBetween, a lone child would sit at the start. The 1dp spacer stands in for a
        // missing Previous so that Next stays at the end.
        if (previous == null) Spacer(Modifier.width(1.dp)) else PagerLink("Previous",
            previous, onOpen, Alignment.Start)
        if (next != null) PagerLink("Next", next, onOpen, Alignment.End)
    }
}

/**
 * One clickable caption-and-title link. `align` places both lines at the start or end so they
 * match their side of the pager.
 */
@Composable
private fun PagerLink(
    caption: String,
    target: LegalDocument,
    onOpen: (String) -> Unit,
    align: Alignment.Horizontal,
) {
    val theme = LocalAppTheme.current.tokens
    // Because clickable comes before padding, the 8dp padding is part of the tap area; the width
    // cap keeps a long title from spanning the row.
    Column(
        modifier = Modifier
            .widthIn(max = 320.dp)
            .clickable(
                role = Role.Button,
                onClick = { onOpen(target.id) },
            )
            .padding(all = 8.dp),
        horizontalAlignment = align,
    ) {
        Text(
            text = caption,
            color = theme.textSecondary,
            fontSize = 12.sp,
        )
        Text(
            text = target.title,
            color = theme.primaryLight,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shows one string with inline markup as styled text. `bold` applies to the whole string, and line
 * height scales with size, for example 16 gives 25.6sp and 14 gives 22.4sp.
 */
@Composable
private fun InlineText(
    text: String,
    set: LegalSet,
    onOpen: (String) -> Unit,
    bold: Boolean = false,
    size: Int = 16,
) {
    val theme = LocalAppTheme.current.tokens
    // Every kind of link shares this one accent style.
    val accent = SpanStyle(color = theme.primaryLight, fontWeight = FontWeight.SemiBold)
    val linkStyles = TextLinkStyles(style = accent)

    // The parse and build run again only when the text, the set or the theme tokens change, not on
    // every recomposition.
    val annotated = remember(text, set, theme) { buildAnnotatedString { appendParts(inlineParts(text), set, onOpen, linkStyles) } }

    Text(
        text = annotated,
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        lineHeight = (size * 1.6).sp,
    )
}

// Appends the parsed parts recursively; document, external and e-mail parts become clickable links.
private fun AnnotatedString.Builder.appendParts(
    parts: List<InlinePart>,
    set: LegalSet,
    onOpen: (String) -> Unit,
    linkStyles: TextLinkStyles,
) {
    // Bold parts recurse, so links and plain text inside bold keep their own handling and stack
    // with the bold style.
    for (part in parts) {
        when (part) {
            is InlinePart.Plain -> append(part.text)
            is InlinePart.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendParts(part.parts, set, onOpen, linkStyles)
            }
            // The e-mail part has no text of its own: both the visible text and the mailto target
            // come from set.email.
            InlinePart.Email -> withLink(LinkAnnotation.Clickable("mailto", linkStyles) { openWindow("mailto:${set.email}") }) {
                append(set.email)
            }
            is InlinePart.External -> withLink(LinkAnnotation.Clickable(part.url, linkStyles) { openWindow(part.url) }) {
                append(part.text)
            }
            is InlinePart.Document -> withLink(LinkAnnotation.Clickable(part.id, linkStyles) { onOpen(part.id) }) {
                // The visible label falls back in order: the part's own label, then the title of
                // the document found by id, then the raw id itself.
                append(part.label ?: set.find(part.id)?.title ?: part.id)
            }
        }
    }
}

/**
 * The body of the legal page: the top bar, then an error, a loading indicator
 * or the loaded document set. On wide screens the navigation sits beside the
 * article; otherwise a document picker is shown above it.
 */
@Composable
private fun BoxWithConstraintsScope.LegalPageContent(
    doc: String?,
    onBack: (() -> Unit)?,
    leave: Pair<String, () -> Unit>?,
    set: MutableState<LegalSet?>,
    failed: MutableState<Boolean>,
    onOpen: (String) -> Unit,
) {
    // Compared against NavBeside, this chooses between the side-by-side layout and the stacked
    // layout, and between 40dp and 24dp of vertical padding.
    val wide = maxWidth >= NavBeside
    // A new document starts scrolled to the top.
    val scroll = remember(doc) { ScrollState(0) }
    // The top bar is inside the scrolling column, so it scrolls away with the content instead of
    // staying fixed.
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        TopBar(onBack, leave)
        // The width cap comes before fillMaxWidth, so the content fills the screen only up to
        // 1200dp and is centred beyond that.
        Column(
            Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 1200.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = if (wide) 40.dp else 24.dp)
        ) {
            val loaded = set.value
            // Failure is checked first because a failed load leaves the set null; checking null
            // first would show the spinner forever.
            if (failed.value) {
                AuthAlert("The Legal pages could not be loaded. Reload the page to try again.", AlertTone.ERROR)
            } else if (loaded == null) {
                Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.semantics { contentDescription = "Reading the Legal pages" })
                }
            } else if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                    // Nav receives only the id of the shown document, and highlights the row whose
                    // id matches.
                    Nav(loaded, loaded.shown(doc).id, onOpen, Modifier.width(260.dp))
                    Article(loaded, loaded.shown(doc), onOpen, Modifier.weight(1f))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    DocumentChoice(loaded, loaded.shown(doc), onOpen)
                    Article(loaded, loaded.shown(doc), onOpen, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/** The label of the top bar's back button. */
@Composable
private fun RowScope.BackLabel(tokens: ThemeTokens) {
    Text(
        text = "Back",
        color = tokens.primaryLight,
    )
}

/** The label of the top bar's leave button. */
@Composable
private fun RowScope.TopBarLabel(label: String, tokens: ThemeTokens) {
    Text(
        text = label,
        color = tokens.primaryLight,
    )
}

/** Describes the document selector by the current document's title. */
private fun SemanticsPropertyReceiver.documentSelectorSemantics(current: LegalDocument) {
    // The description names the current document, so a screen reader announces which document is
    // selected rather than just a button.
    contentDescription = "Document: ${current.title}"
}

/** The document selector's button content: the current title and a drop-down arrow. */
@Composable
private fun RowScope.DocumentSelector(
    current: LegalDocument,
    tokens: ThemeTokens,
) {
    Text(
        text = current.title,
        modifier = Modifier.weight(1f),
        color = tokens.textPrimary,
    )
    // The arrow uses the secondary colour and takes no weight, so the title's weight pushes it to
    // the end of the button.
    Text(text = "▾", color = tokens.textSecondary)
}

/** The document selector's menu: each group heading followed by its documents. */
@Composable
private fun ColumnScope.DocumentMenu(
    set: LegalSet,
    tokens: ThemeTokens,
    onOpen: (String) -> Unit,
    setOpen: (Boolean) -> Unit,
) {
    // The same grouping as Nav: each group name, then its documents in inGroup order.
    set.groups.forEach { group ->
        Text(
            text = group,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = tokens.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Each item closes the menu through setOpen(false) before reporting the chosen id with
        // onOpen.
        set.inGroup(group).forEach { document ->
            DropdownMenuItem(
                text = { Text(document.title) },
                onClick = {
                    setOpen(false)
                    onOpen(document.id)
                },
            )
        }
    }
}

/**
 * Marks the article title as a heading so screen readers can jump to it.
 */
private fun SemanticsPropertyReceiver.articleTitleSemantics() {
    heading()
}

/**
 * Marks each section heading as a heading for screen-reader navigation, in the same way as the
 * title.
 */
private fun SemanticsPropertyReceiver.articleSectionSemantics() {
    heading()
}

/**
 * Marks a node as a heading, like the two helpers above.
 */
private fun SemanticsPropertyReceiver.blockHeadingSemantics() {
    heading()
}

/** Lays a note block out as padded inline text. */
@Composable
private fun BlockContent(block: LegalBlock, set: LegalSet, onOpen: (String) -> Unit) {
    // This only accepts Note blocks. The cast throws a ClassCastException for any other
    // LegalBlock.
    Box(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        InlineText((block as LegalBlock.Note).note(), set, onOpen)
    }
}

@Composable
private fun TableBlock(table: LegalBlock.Table, set: LegalSet, onOpen: (String) -> Unit) {
    val tokens = LocalThemeTokens.current
    // An empty head means the table has no header row, so every row is drawn in normal weight.
    val labelled = table.head.isNotEmpty()
    // The head, when there is one, is drawn as the first row.
    val rows = if (labelled) listOf(table.head) + table.rows else table.rows
    // The layout decision uses the table's own available width, not the screen's, so a table in
    // the narrower article column can stack even on a wide screen.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Narrow boxes list the cells of a row one under another.
        val stacked = maxWidth < 560.dp
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = tokens.bgPaper.copy(alpha = 0.5f),
            border = BorderStroke(1.dp, tokens.divider),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only row 0 of a labelled table is bold. For example, a head plus two rows gives
                // three rows, with dividers after rows 0 and 1 but none after the last.
                rows.forEachIndexed { rowIndex, row ->
                    val header = labelled && rowIndex == 0
                    if (stacked) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            row.forEach { cell ->
                                InlineText(text = cell, set = set, onOpen = onOpen, bold = header, size = 14)
                            }
                        }
                    } else {
                        // Each cell gets an equal weight within its row, so a row with fewer cells
                        // gives each cell more width, and columns line up only when rows have the
                        // same cell count.
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            row.forEach { cell ->
                                Box(modifier = Modifier.weight(1f)) {
                                    InlineText(text = cell, set = set, onOpen = onOpen, bold = header, size = 14)
                                }
                            }
                        }
                    }
                    if (rowIndex < rows.lastIndex) {
                        HorizontalDivider(color = tokens.divider)
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Contents(set: LegalSet, onOpen: (String) -> Unit) {
    // Groups and their documents appear in the same order as in Nav and the picker.
    val tokens = LocalThemeTokens.current
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        for (group in set.groups) {
            Text(
                text = group,
                modifier = Modifier.semantics { heading() },
                fontWeight = FontWeight.SemiBold,
            )
            // FlowRow wraps the cards onto new lines as the width runs out, and each card is
            // capped at 340dp.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // One clickable card per document of the group.
                for (candidate in set.inGroup(group)) {
                    // The whole card is the tap target for opening the document.
                    Surface(
                        modifier = Modifier
                            .widthIn(max = 340.dp)
                            .clickable(role = Role.Button) { onOpen(candidate.id) },
                        shape = RoundedCornerShape(12.dp),
                        color = tokens.bgPaper.copy(alpha = 0.6f),
                        contentColor = tokens.textPrimary,
                        border = BorderStroke(1.dp, tokens.divider),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(candidate.title, fontWeight = FontWeight.SemiBold)
                            // The summary is flattened by plainText into a plain string, so any
                            // links in it are not separately clickable inside the card.
                            Text(
                                plainText(candidate.summary, set),
                                color = tokens.textSecondary,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Top bar of the legal page: the wordmark that opens the home page, and optional
// back and leave text buttons, above a divider.
@Composable
private fun TopBar(onBack: (() -> Unit)?, leave: Pair<String, () -> Unit>?) {
    // The wordmark and the buttons sit at opposite ends of the row.
    val tokens = LocalAppTheme.current.tokens
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a weight and fill = false, the wordmark can shrink when space runs short but does
        // not stretch, which leaves room for the buttons on the right.
        AppWordmark(
            Modifier
                .weight(1f, fill = false)
                .clickable(
                    role = Role.Button,
                    onClick = { openHomePage(serverUrl("")) },
                    onClickLabel = "Open the home page",
                ),
            fontSize = 21,
        )
        // Either button is drawn only when its callback was supplied, so this row can be empty.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (onBack != null) {
                TextButton(onClick = onBack) { BackLabel(tokens) }
            }
            leave?.let { (label, go) ->
                TextButton(onClick = go) { TopBarLabel(label, tokens) }
            }
        }
    }
    // Emitted after the Row, so inside the caller's Column it spans the full width under the bar.
    HorizontalDivider(color = tokens.divider)
}

// Article view of a legal document: its group label, title, summary, sections and blocks.
@Composable
private fun Article(
    set: LegalSet,
    current: LegalDocument,
    onOpen: (String) -> Unit,
    modifier: Modifier,
) {
    // The header lines come first, followed by each section's heading and blocks, then the
    // contents, then the pager.
    val tokens = localAppTheme.current.tokens
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(current.group.uppercase(), color = tokens.primaryLight, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(current.title, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp, modifier = Modifier.semantics { articleTitleSemantics() })
        // The date and version belong to the whole set, so every document shows the same values.
        Text("Last updated ${set.date} · version ${set.version}", color = tokens.textSecondary, fontSize = 14.sp)
        Text(current.summary, color = tokens.textSecondary, fontSize = 18.sp, lineHeight = 27.sp)
        current.sections.forEach { section ->
            // Sections are keyed by heading so their state follows them when the list changes.
            key(section.heading) {
                Text(section.heading, modifier = Modifier.padding(top = 18.dp).semantics { articleSectionSemantics() }, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                section.blocks.forEach { Block(it, set, onOpen) }
            }
        }
        // The table of contents is shown only on the first document of the set.
        if (current.id == set.documents.first().id) Contents(set, onOpen)
        Pager(set, current, onOpen)
    }
}

// Full-width button naming the current document; it opens a menu for switching to another
// document of the set.
@Composable
private fun DocumentChoice(set: LegalSet, current: LegalDocument, onOpen: (String) -> Unit) {
    // Used on the narrow layout in place of Nav.
    val tokens = LocalAppTheme.current.tokens
    // Dismissing or choosing an item resets it to false.
    var open by remember { mutableStateOf(false) }
    Box {
        // The semantics override gives the button the "Document: <title>" description from
        // documentSelectorSemantics.
        OutlinedButton({ open = true }, Modifier.fillMaxWidth().semantics { documentSelectorSemantics(current) }) {
            DocumentSelector(current, tokens)
        }
        // The `{ open = it }` callback lets DocumentMenu close the menu before navigating, and the
        // dismiss callback closes it when the user taps outside.
        AppMenu(open, { open = false }) { DocumentMenu(set, tokens, onOpen) { open = it } }
    }
}

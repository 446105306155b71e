/*
 * Renders parts of a legal-documents screen from a LegalSet: a bordered table whose cells may link
 * to documents, a grouped contents list, and previous/next navigation. Each composable takes its
 * colors from LocalAppTheme tokens. Each hands navigation to the caller by passing a document slug
 * to onOpen. Links in all three are resolved against set.documents, so that list's slugs and order
 * decide what can be opened.
 */
package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme

/**
 * Draws a table block; the header row is shown only when at least one column caption is non-empty.
 */
@Composable
private fun TableBlock(table: LegalBlock.Table, set: LegalSet, onOpen: (String) -> Unit) {
    val tokens = LocalAppTheme.current.tokens
    val labelled = table.head.any { it.isNotEmpty() }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()
            .border(0.5.dp, tokens.lineStrong, RoundedCornerShape(4.dp))) {
            if (labelled) {
                Row(Modifier.fillMaxWidth()) {
                    for (caption in table.head) {
                        // Each cell gets weight 1f, so the row is split evenly; a three-cell row
                        // gives every cell a third of the width whatever its text length.
                        Text(caption, Modifier.weight(1f).padding(6.dp), fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            for (row in table.rows) {
                Row(Modifier.fillMaxWidth()) {
                    for (cell in row) {
                        // A cell holding a document slug links to that document.
                        val linked = set.documents.firstOrNull { it.slug == cell }
                        // Matching is exact string equality with the slug, and the first match
                        // wins; a linked cell shows the document's title rather than the slug
                        // itself.
                        if (linked != null) {
                            // clickable comes before padding, so the padded area around the title
                            // also responds to taps.
                            Text(linked.title, Modifier.weight(1f).clickable { onOpen(linked.slug) }.padding(6.dp),
                                fontSize = 14.sp, color = tokens.appPrimary)
                        } else {
                            Text(cell, Modifier.weight(1f).padding(6.dp), fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Contents(set: LegalSet, onOpen: (String) -> Unit) {
    val tokens = LocalAppTheme.current.tokens
    Text("All documents", Modifier.padding(top = 18.dp).semantics { heading() }, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    // Every group gets a section in this list.
    for (group in set.groups) {
        Text(group, Modifier.padding(top = 6.dp), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Superseded documents are left out. A document whose group is not in set.groups never
            // appears. A group with no remaining documents still shows its heading above an empty
            // row.
            for (doc in set.documents.asSequence().filter { it.group == group && it.status != LegalStatus.Superseded }) {
                // The fixed 286dp card width lets FlowRow wrap cards: in a 600dp row, two cards
                // plus one 12dp gap take 584dp, so a third card moves to the next line.
                Column(Modifier.width(286.dp).semantics { role = Role.Button }
                    .clickable { onOpen(doc.slug) }.padding(vertical = 6.dp)) {
                    Text(doc.title, fontSize = 16.sp, lineHeight = 21.sp, color = tokens.appPrimary)
                    StatusBadge(doc.status)
                    Text("v${doc.version} · ${doc.effective}", fontSize = 13.sp, lineHeight = 18.sp, color = tokens.textSecondary)
                    Text(doc.jurisdiction, fontSize = 12.sp, lineHeight = 17.sp, color = tokens.textTertiary)
                }
            }
        }
    }
}

@Composable
private fun Pager(set: LegalSet, current: LegalDocument, onOpen: (String) -> Unit) {
    // indexOf gives -1 when current is not in the list. Then previous is getOrNull(-2), which is
    // null, and next is the first document. For the first document (i = 0), previous is null.
    val i = set.documents.indexOf(current)
    val previous = set.documents.getOrNull(i - 1)
    val next = set.documents.getOrNull(i + 1)
    HorizontalDivider(Modifier.padding(top = 18.dp), color = LocalAppTheme.current.tokens.divider)
    Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The 1dp Spacer gives SpaceBetween a first child, so the Next link stays at the end of
        // the row instead of sliding to the start.
        if (previous == null) Spacer(Modifier.width(1.dp)) else PagerLink("Previous",
            previous, onOpen, Alignment.Start)
        // For the last document, next is null and the row shows only the previous side.
        if (next != null) PagerLink("Next", next, onOpen, Alignment.End)
    }
}

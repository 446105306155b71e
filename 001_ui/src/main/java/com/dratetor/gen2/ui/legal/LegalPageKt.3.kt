package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.localAppTheme

// Article view of a legal document: its group label, title, summary, sections and blocks.
@Composable
private fun Article(
    set: LegalSet,
    current: LegalDocument,
    onOpen: (String) -> Unit,
    modifier: Modifier,
) {
    val tokens = localAppTheme.current.tokens
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Kotlin's uppercase() ignores the device locale, so the group label is cased the same
        // under every locale.
        Text(current.group.uppercase(), color = tokens.primaryLight, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(current.title, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp, modifier = Modifier.semantics { articleTitleSemantics(this) })
        // Date and version come from the set rather than the document, so every document in a set
        // shows the same line.
        Text("Last updated ${set.date} · version ${set.version}", color = tokens.textSecondary, fontSize = 14.sp)
        Text(current.summary, color = tokens.textSecondary, fontSize = 18.sp, lineHeight = 27.sp)
        current.sections.forEach { section ->
            // Sections are keyed by heading so their state follows them when the list changes.
            key(section.heading) {
                Text(section.heading, modifier = Modifier.padding(top = 18.dp).semantics { articleSectionSemantics(this) }, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                section.blocks.forEach { Block(it, set, onOpen) }
            }
        }
        // The table of contents is shown only on the first document of the set.
        if (current.id == set.documents.first().id) Contents(set, onOpen)
        Pager(set, current, onOpen)
    }
}

package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.ThemeTokens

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
    contentDescription = "Document: ${current.title}"
}

/** The document selector's button content: the current title and a drop-down arrow. */
@Composable
private fun RowScope.DocumentSelector(
    current: LegalDocument,
    tokens: ThemeTokens,
) {
    // weight(1f) gives the title all width the arrow leaves, keeping the arrow at the row's end.
    Text(
        text = current.title,
        modifier = Modifier.weight(1f),
        color = tokens.textPrimary,
    )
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
    // Groups appear in set.groups order, and a group whose inGroup list is empty still shows its
    // heading.
    set.groups.forEach { group ->
        Text(
            text = group,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = tokens.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Choosing an item closes the menu, then passes that document's id to onOpen.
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
 * Marks the article title as a heading so accessibility services can navigate to it.
 */
private fun SemanticsPropertyReceiver.articleTitleSemantics() {
    heading()
}

/**
 * Marks each article section title as a heading for accessibility navigation.
 */
private fun SemanticsPropertyReceiver.articleSectionSemantics() {
    heading()
}

/**
 * Marks block headings as headings for accessibility navigation.
 */
private fun SemanticsPropertyReceiver.blockHeadingSemantics() {
    heading()
}

/** Lays a note block out as padded inline text. */
@Composable
private fun BlockContent(block: LegalBlock, set: LegalSet, onOpen: (String) -> Unit) {
    Box(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Callers must pass only a LegalBlock.Note; any other subtype makes this cast throw
        // ClassCastException.
        InlineText((block as LegalBlock.Note).note(), set, onOpen)
    }
}

package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.theme.LocalAppTheme

@Composable
private fun PagerLink(
    caption: String,
    target: LegalDocument,
    onOpen: (String) -> Unit,
    align: Alignment.Horizontal,
) {
    val theme = LocalAppTheme.current.tokens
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

@Composable
private fun InlineText(
    text: String,
    set: LegalSet,
    onOpen: (String) -> Unit,
    bold: Boolean = false,
    size: Int = 16,
) {
    val theme = LocalAppTheme.current.tokens
    val accent = SpanStyle(color = theme.primaryLight, fontWeight = FontWeight.SemiBold)
    val linkStyles = TextLinkStyles(style = accent)

    // Cached per text, set and theme, so parsing runs again only when one changes. linkStyles
    // comes from theme, so a theme change also refreshes the link colours.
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
    for (part in parts) {
        when (part) {
            is InlinePart.Plain -> append(part.text)
            is InlinePart.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                // Nested parts are appended inside the bold span, so links within bold text stay
                // bold.
                appendParts(part.parts, set, onOpen, linkStyles)
            }
            // Every e-mail part shows and opens the set's address, whatever the parsed text
            // contained.
            InlinePart.Email -> withLink(LinkAnnotation.Clickable("mailto", linkStyles) { openWindow("mailto:${set.email}") }) {
                append(set.email)
            }
            is InlinePart.External -> withLink(LinkAnnotation.Clickable(part.url, linkStyles) { openWindow(part.url) }) {
                append(part.text)
            }
            is InlinePart.Document -> withLink(LinkAnnotation.Clickable(part.id, linkStyles) { onOpen(part.id) }) {
                // Link text falls back in order: the part's own label, then the title of the
                // document with that id in the set, then the bare id.
                append(part.label ?: set.find(part.id)?.title ?: part.id)
            }
        }
    }
}

package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme

/** Renders one structured [block]. */
@Composable
private fun Block(
    block: LegalBlock,
    set: LegalSet,
    onOpen: (String) -> Unit,
) {
    // Only the Note branch uses the theme, for its warning tint and text colour.
    val appTheme = LocalAppTheme.current
    // Each block kind maps to one renderer. Steps are numbered from 1, so index 0 shows "1." and
    // index 2 shows "3."; every bullet item shares the same "•" marker.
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
                // Merging descendants makes TalkBack read the whole note, including its inline
                // links, as one focus stop instead of one per text run.
                Column(
                    modifier = Modifier.padding(12.dp).semantics(mergeDescendants = true) {},
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Link taps inside the note go to the same onOpen as paragraph links.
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

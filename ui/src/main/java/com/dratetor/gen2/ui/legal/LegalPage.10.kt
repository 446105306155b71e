/*
 * Renders legal documents with Compose, all text going through InlineText along with the LegalSet
 * and the onOpen callback. Block picks a layout for each kind of LegalBlock and hands tables to
 * TableBlock. TableBlock draws a bordered card whose cells sit in equal columns or stack
 * vertically, depending on the width it is given. Contents lists the set's groups, each as a
 * heading over a wrapping set of cards that call onOpen with a document id. Colours come from
 * ThemeTokens, passed in or read from LocalThemeTokens.
 */
package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalThemeTokens
import com.dratetor.gen2.ui.theme.ThemeTokens

/**
 * Maps one LegalBlock to its composable, and every branch except Table puts the caller's modifier
 * on its outer container.
 */
@Composable
private fun Block(
    block: LegalBlock,
    tokens: ThemeTokens,
    set: LegalSet,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    when (block) {
        is LegalBlock.Paragraph -> Box(modifier = modifier) {
            InlineText(text = block.text, set = set, onOpen = onOpen, bold = false, size = 15)
        }

        is LegalBlock.Heading -> Box(modifier = modifier) {
            InlineText(
                text = block.text,
                set = set,
                onOpen = onOpen,
                bold = true,
                size = when (block.level) {
                    3 -> 16
                    4 -> 15
                    else -> 17
                },
            )
        }

        is LegalBlock.Note -> {
            // Warning notes are tinted from accentFill at 9% alpha, and every other note kind from
            // accent at 8%.
            val bg =
                if (block.kind == NoteKind.Warning) {
                    tokens.accentFill.copy(alpha = 0.09f)
                } else {
                    tokens.accent.copy(alpha = 0.08f)
                }
            Surface(
                modifier = modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = bg,
            ) {
                Box(modifier = Modifier.padding(12.dp)) {
                    InlineText(text = block.text, set = set, onOpen = onOpen, bold = false, size = 15)
                }
            }
        }

        is LegalBlock.Bullets -> Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each item becomes one row with a bullet marker, so an empty item list yields an
            // empty column.
            block.items.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = "\u2022", modifier = Modifier.padding(top = 1.dp))
                    // Weight 1f gives the text all width left after the marker, so wrapped lines
                    // stay aligned beside the bullet instead of under it.
                    Box(modifier = Modifier.weight(1f)) {
                        InlineText(text = item, set = set, onOpen = onOpen, bold = false, size = 15)
                    }
                }
            }
        }

        is LegalBlock.Steps -> Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Numbers come from the list position, not the item text, so the first item is shown
            // as "1." whatever it contains.
            block.items.forEachIndexed { index, item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "${index + 1}.",
                        modifier = Modifier.padding(top = 1.dp),
                    )
                    Box(modifier = Modifier.weight(1f)) {
                        InlineText(text = item, set = set, onOpen = onOpen, bold = false, size = 15)
                    }
                }
            }
        }

        is LegalBlock.Table -> TableBlock(block, set, onOpen)
    }
}

/**
 * Reads its theme from LocalThemeTokens rather than taking tokens as a parameter like Block does.
 */
@Composable
private fun TableBlock(table: LegalBlock.Table, set: LegalSet, onOpen: (String) -> Unit) {
    val tokens = LocalThemeTokens.current
    // When set, only row 0 is drawn bold, and every later row is drawn normal.
    val labelled = table.hasHeader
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
                table.rows.forEachIndexed { rowIndex, row ->
                    val header = labelled && rowIndex == 0
                    // With maxWidth 400dp, stacked is true and each cell of a row takes its own
                    // line; at 600dp the cells share one row.
                    if (stacked) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            row.forEach { cell ->
                                InlineText(text = cell, set = set, onOpen = onOpen, bold = header, size = 14)
                            }
                        }
                    } else {
                        // Every cell gets weight 1f, so columns split the width equally, and a row
                        // with three cells gets narrower columns than a row with two.
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            row.forEach { cell ->
                                Box(modifier = Modifier.weight(1f)) {
                                    InlineText(text = cell, set = set, onOpen = onOpen, bold = header, size = 14)
                                }
                            }
                        }
                    }
                    // Draws a divider only between rows, so a three-row table gets two dividers
                    // and nothing follows the last row.
                    if (rowIndex < table.rows.lastIndex) {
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
    val tokens = LocalThemeTokens.current
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        for (group in set.groups) {
            // The heading semantics let accessibility services treat each group name as a section
            // heading.
            Text(
                text = group,
                modifier = Modifier.semantics { heading() },
                fontWeight = FontWeight.SemiBold,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // One clickable card per document of the group.
                for (candidate in set.inGroup(group)) {
                    // The 340dp cap keeps cards narrow enough for FlowRow to wrap them, and
                    // Role.Button lets accessibility services announce each card as a button that
                    // passes its document's id to onOpen.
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
                            // The summary is passed through plainText with the set before display,
                            // then shown at 14sp in the secondary text colour under the title.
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

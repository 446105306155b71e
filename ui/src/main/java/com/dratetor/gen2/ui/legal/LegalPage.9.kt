/*
 * Draws a table block from a legal document inside a rounded, bordered surface, either
 * side-by-side or stacked, as the caller chooses. Each cell's string is drawn by InlineText, which
 * builds annotated text with inlineAnnotated from the string, the LegalSet, the current theme
 * tokens and the onOpen callback. TableBlock takes its colours from the tokens passed in, while
 * InlineText reads its own from LocalThemeTokens.
 */
package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalThemeTokens
import com.dratetor.gen2.ui.theme.ThemeTokens

/**
 * A table block, drawn either **side-by-side** (one weighted column per cell)
 * or **stacked** (the lead cell as a bold heading, the other cells beneath it
 * at full width, each under its column's header).
 */
@Composable
private fun TableBlock(
    table: LegalBlock.Table,
    tokens: ThemeTokens,
    set: LegalSet,
    onOpen: (String) -> Unit,
    stacked: Boolean,
) {
    // True only when the head and every row have exactly two cells. For example, a three-cell head
    // or any three-cell row makes it false, and a side-by-side table then has no header row. A
    // table with no rows still counts when its head has two cells.
    val labelled = table.head.size == 2 && table.rows.all { it.size == 2 }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(tokens.surface)
            .border(1.dp, tokens.border, RoundedCornerShape(10.dp)),
    ) {
        Column {
            // The header row is only drawn for side-by-side tables; a stacked
            // table shows each header next to its cell instead.
            if (labelled && !stacked) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    table.head.forEach { label ->
                        Text(
                            text = label,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f).padding(end = 12.dp),
                        )
                    }
                }
            }
            for ((index, row) in table.rows.withIndex()) {
                // Dividers go between rows. The first row gets a divider above it only when a
                // header row was drawn there, so the table never opens with a bare line.
                if (index > 0 || (labelled && !stacked)) HorizontalDivider(color = tokens.divider)
                if (stacked) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEachIndexed { cellIndex, cell ->
                            if (cellIndex == 0) {
                                // The lead cell, always bold.
                                Box {
                                    InlineText(cell, set, onOpen, bold = true)
                                }
                            } else {
                                // The header for this column as a small label, then the cell.
                                val label = table.head.getOrNull(cellIndex)?.takeIf { it.isNotEmpty() }
                                // getOrNull leaves cells past the end of the head without a label,
                                // and takeIf does the same for empty header strings, so those
                                // cells show only their text.
                                if (label != null) {
                                    Text(
                                        label,
                                        color = tokens.textSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                                InlineText(cell, set, onOpen)
                            }
                        }
                    }
                } else {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                        // Every cell has weight 1f, so a row's cells share its width equally. A
                        // two-cell row splits into halves and a three-cell row into thirds, so
                        // columns line up only when rows have the same cell count.
                        for ((cellIndex, cell) in row.withIndex()) {
                            // The lead cell is bold; the rest are plain.
                            Box(
                                contentAlignment = Alignment.TopStart,
                                modifier = Modifier.weight(1f).padding(end = 12.dp),
                            ) {
                                InlineText(cell, set, onOpen, bold = cellIndex == 0)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one cell's string as annotated text in the primary text colour, at size sp (14 by
 * default). When bold is true it uses SemiBold in place of Normal, copied onto the ambient
 * LocalTextStyle so that style's other settings are kept.
 */
@Composable
private fun InlineText(
    text: String,
    set: LegalSet,
    onOpen: (String) -> Unit,
    bold: Boolean = false,
    size: Int = 14,
) {
    val tokens = LocalThemeTokens.current
    Text(
        text = inlineAnnotated(text, set, tokens, onOpen),
        color = tokens.textPrimary,
        fontSize = size.sp,
        style = LocalTextStyle.current.copy(fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal),
    )
}

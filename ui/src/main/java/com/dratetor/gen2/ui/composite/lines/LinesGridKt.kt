package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.format.MoneyRule

/*
 * Config-driven table for a `lines` node.
 */

/**
 * Figure text: a single line, Ellipsis-capped so it never distorts the cell; [end] aligns it to the end.
 */
@Composable
internal fun FigureText(text: String, decoration: TextDecoration?, modifier: Modifier, end: Boolean = false) {
    Text(
        text,
        modifier = modifier,
        textDecoration = decoration,
        textAlign = if (end) TextAlign.End else TextAlign.Start,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * One total per foot column. FlowRow wraps totals onto further lines when they don't fit, and
 * Alignment.End keeps each line flush right. With no foot columns, only the padded empty row
 * remains.
 */
@Composable
internal fun Foot(spec: LinesSpec, values: Map<String, String>, rule: MoneyRule) =
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
    // The totals withTotals wrote into values, each under its target path.
    footItems(spec, values, rule)
}

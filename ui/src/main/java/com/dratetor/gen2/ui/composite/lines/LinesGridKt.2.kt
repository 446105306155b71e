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
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.format.MoneyRule

@Composable
private fun Foot(spec: LinesSpec, values: Map<String, String>, rule: MoneyRule) =
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
    // A stored aggregate under ParkedRef.agg(tabId, field) takes precedence; only when that key is
    // absent is the column summed from values and formatted with Money.minor under the same rule.
    spec.footColumns.forEach { fc ->
        val total =
            values[foldcmoney.rpmtool.parked.ParkedRef.agg(spec.tabId, fc.field)]
                ?: com.dratetor.gen2.ui.format.Money.minor(fc.sum(values), rule)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The two trailing spaces separate the label from the amount.
            Text("${fc.label}  ", style = MaterialTheme.typography.labelMedium)
            FiguresUI.RenderAmount(total, rule = rule, positive = FiguresUI.TEXT_PARKED, underline = true)
        }
    }
}

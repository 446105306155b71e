package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws the column titles of the day book table and its divider.
@Composable
private fun Header(units: Boolean, entered: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(24.dp))
        Cell("Date", 1.1f, header = true, end = false)
        Cell("Kind", 1.2f, header = true, end = false)
        Cell("Code", 1.0f, header = true, end = false)
        Cell("Party", 2.0f, header = true, end = false)
        Cell("Created By", 1.3f, header = true, end = false)
        Cell("Status", 1.0f, header = true, end = false)
        // Amount and Units are the only titles passed end = true.
        Cell("Amount", 1.3f, header = true, end = true)
        // Units follows Amount and shows only when units is true, so eight titles appear with both
        // flags false and ten with both true.
        if (units) Cell("Units", 0.8f, header = true, end = true)
        Cell("Posted", 1.1f, header = true, end = false)
        if (entered) Cell("Entered", 1.1f, header = true, end = false)
    }
    HorizontalDivider()
}

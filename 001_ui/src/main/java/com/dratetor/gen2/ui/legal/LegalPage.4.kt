package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.theme.LocalAppTheme

// Lays out each labelled entry as a row: the label in the secondary text colour,
// followed by the entry text.
@Composable
private fun Items(items: List<Pair<String, String>>, set: LegalSet, onOpen: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { (m, body) ->
            Row {
                // A fixed 28dp width keeps all bodies aligned, and the 8dp start padding leaves
                // 20dp for the label.
                Text(
                    m,
                    modifier = Modifier
                        .width(28.dp)
                        .padding(start = 8.dp),
                    color = LocalAppTheme.current.tokens.textSecondary,
                )
                // The body takes the width left after the fixed label column, so long text wraps
                // beside its label instead of widening the row.
                Box(Modifier.weight(1f)) { InlineText(body, set, onOpen) }
            }
        }
    }
}

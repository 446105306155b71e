package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.auth.AppWordmark
import com.dratetor.gen2.ui.platform.openHomePage
import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.theme.LocalAppTheme

// Top bar of the legal page: the wordmark that opens the home page, and optional
// back and leave text buttons, above a divider.
@Composable
private fun TopBar(onBack: (() -> Unit)?, leave: Pair<String, () -> Unit>?) {
    val tokens = LocalAppTheme.current.tokens
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight without fill lets the wordmark shrink when the buttons need room, yet not
        // stretch, so SpaceBetween still pushes the buttons to the end.
        AppWordmark(
            Modifier
                .weight(1f, fill = false)
                .clickable(
                    role = Role.Button,
                    onClick = { openHomePage(serverUrl("")) },
                    onClickLabel = "Open the home page",
                ),
            size = 21,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With both buttons absent the inner Row is empty and the wordmark stands alone.
            if (onBack != null) {
                TextButton(onClick = onBack) { Text("Back", color = tokens.accent) }
            }
            leave?.let { (label, go) ->
                TextButton(onClick = go) { Text(label, color = tokens.accent) }
            }
        }
    }
    // The divider is a sibling of the Row, not inside it, so it lands below the bar only when the
    // caller stacks children vertically.
    HorizontalDivider(color = tokens.divider)
}

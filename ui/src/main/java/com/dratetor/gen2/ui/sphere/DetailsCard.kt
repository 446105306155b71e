package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut

/**
 * The picked node: its text, caption, status and count, the detail columns fetched for a row,
 * and what can be done with it — expand it in the scene, open its record, or close the card.
 */
@Composable
internal fun DetailsCard(
    sphere: SphereSpec,
    details: DetailsState,
    node: ViewNode,
    dark: Boolean,
    canExpand: Boolean,
    canOpen: Boolean,
    onExpand: () -> Unit,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val status = node.status
    Glass(modifier) {
        Column(
            Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Dot(if (status != null) toneColor(statusTone(status), dark) else tableColor(node.color, dark))
                Column(Modifier.weight(1f)) {
                    Text(node.text, style = MaterialTheme.typography.titleMedium)
                    Text(
                        sphere.nodes[node.entity]?.label ?: node.entity,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                node.badge?.let { Badge(it) }
            }
            if (node.caption.isNotEmpty()) Text(node.caption, style = MaterialTheme.typography.bodyMedium)
            if (status != null) {
                val tone = colorOf(toneColor(statusTone(status), dark))
                Text(
                    humanize(status),
                    Modifier.background(tone.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = tone,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (details.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            details.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            details.rows.forEach { (label, value) ->
                Column {
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    Text(value, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (canOpen) Button(onOpen, Modifier.shortcut(onOpen)) { Text("Open") }
                if (canExpand) OutlinedButton(onExpand, Modifier.shortcut(onExpand)) { Text("Expand") }
                TextButton(onClose, Modifier.shortcut(onClose, action = ShortcutAction.CANCEL)) { Text("Close") }
            }
        }
    }
}

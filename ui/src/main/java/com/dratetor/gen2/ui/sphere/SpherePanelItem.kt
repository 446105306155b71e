/*
 * Renders one row of a lazily built node list, picking the ViewNode at the given index from the
 * captured list. Each call builds a NodeRef from the layer id and node key, highlights the row
 * when it equals the selection, and sends a click to onSelect and a double click to onExpand. A
 * dot, a title, an optional secondary line and an optional badge are laid out left to right.
 */
package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One row in the node list: tap to select, double-tap to expand.
 */
internal class SpherePanelItem(
    private val items: List<ViewNode>,
    private val layer: LayerState,
    private val selected: NodeRef?,
    private val onExpand: (NodeRef) -> Unit,
    private val onSelect: (NodeRef) -> Unit,
    private val dark: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope, index: Int,
    ) {
        // The index must lie within items, or the list lookup throws; the ref identifies the node
        // within this layer, so equal keys in different layers never match.
        val n: ViewNode = items[index]; val ref = NodeRef(layer.id, n.key)
        val isSel = selected == ref
        val status = n.status
        val statusLabel = status?.let { humanize(it) }.orEmpty()
        // A linked node always shows the fixed text, hiding linkLabel, caption and status.
        val secondary = if (n.linked != null) {
            "Opens a page at a time"
        } else {
            // Nulls and empty strings are dropped before joining, so a caption "A" with no label
            // or status yields just "A", and nothing at all yields "".
            listOfNotNull(n.linkLabel, n.caption, statusLabel)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
        }
        val rowModifier = Modifier.fillMaxWidth().background(
            if (isSel) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
            else MaterialTheme.colorScheme.surface
        ).then(
            Modifier.combinedClickable(
                onDoubleClick = remember(onExpand, ref) { { onExpand(ref) } },
                onClick = remember(onSelect, ref) { { onSelect(ref) } },
            )
        )
        Row(
            rowModifier.padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.padding(top = 6.dp)) {
                // A non-null status takes precedence over the node's own color for the dot.
                Dot(if (status != null) toneColor(statusTone(status), dark) else tableColor(n.color, dark))
            }
            // Weight gives the text column all width left after the dot and badge, so long text is
            // ellipsized rather than pushing the badge off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    n.text,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty secondary string, as traced above, omits the second line entirely.
                if (secondary.isNotEmpty()) {
                    Text(
                        secondary,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            val badge = n.badge
            if (badge != null) Badge(badge)
        }
    }
}

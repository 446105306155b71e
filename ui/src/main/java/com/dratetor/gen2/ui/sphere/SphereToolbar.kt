package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.shortcut

/** How much one press of the zoom buttons zooms. */
private const val ZOOM_STEP = 1.25

/**
 * The bar above the scene: the way walked so far, each step a way back to it, then zoom, reset and
 * the list panel's toggle.
 */
@Composable
internal fun SphereToolbar(
    sphere: SphereSpec,
    trail: List<LayerState>,
    dark: Boolean,
    compact: Boolean,
    panelOpen: Boolean,
    onWalkBack: (Int) -> Unit,
    onZoom: (Double) -> Unit,
    onReset: () -> Unit,
    onTogglePanel: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onTogglePanel, Modifier.shortcut(onTogglePanel)) { Text(if (panelOpen) "Hide list" else "List") }
        if (!compact) Text(sphere.label, style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            trail.forEachIndexed { index, layer ->
                if (index > 0) Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Dot(tableColor(layer.hub.color, dark))
                // The last step is where the scene stands, so it is no way back.
                if (index == trail.lastIndex) {
                    Text(layer.hub.text, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.labelLarge)
                } else {
                    val back = { onWalkBack(index) }
                    TextButton(back, Modifier.shortcut(back)) { Text(layer.hub.text) }
                }
            }
        }
        val zoomOut = { onZoom(1 / ZOOM_STEP) }
        val zoomIn = { onZoom(ZOOM_STEP) }
        TextButton(zoomOut, Modifier.shortcut(zoomOut)) { Text("−") }
        TextButton(zoomIn, Modifier.shortcut(zoomIn)) { Text("+") }
        TextButton(onReset, Modifier.shortcut(onReset)) { Text("Reset") }
    }
}

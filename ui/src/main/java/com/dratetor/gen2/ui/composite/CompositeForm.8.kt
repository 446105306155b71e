/*
 * Draws a small removable chip: a label followed by a close button, inside a 24dp-high rounded
 * surface.
 */
package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.theme.LocalAppTheme

/** Fixed orange warning colour. */
private val WARNING = Color(0xFFED6C02)

@Composable
private fun LinkChip(label: String, onRemove: () -> Unit) {
    // onSurface at 16% alpha gives a chip tint that follows the current theme rather than a fixed
    // colour.
    val bg = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f)
    // A 12dp corner radius on a 24dp height gives the chip fully rounded ends.
    Surface(
        modifier = Modifier.height(24.dp),
        shape = RoundedCornerShape(12.dp),
        color = bg,
    ) {
        // The end padding (6dp) is smaller than the start padding (10dp) because the button's own
        // 20dp box adds space on the right.
        Row(
            Modifier.padding(start = 10.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.labelSmall)
            // At 20dp the button fits inside the chip's 24dp height.
            IconButton(onClick = onRemove, modifier = Modifier.size(20.dp)) {
                // The 14dp icon sits inside the 20dp button, and "Remove" is its spoken
                // description; only a tap on this button calls onRemove.
                androidx.compose.material3.Icon(
                    Icons.Default.Close,
                    "Remove",
                    Modifier.size(14.dp),
                )
            }
        }
    }
}

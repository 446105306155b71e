/*
 * Renders a full-width, rounded alert banner whose background colour, icon and icon tint are all
 * chosen from its AlertKind. The message text fills the rest of the row, and a close button is
 * added at the end only when a close handler is given. One when on the kind picks the colours, and
 * a second when picks the icon.
 */
package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val WARNING = Color(0xFFED6C02)

// ── Alert ─────────────────────────────────────────────────────────────────────

@Composable
fun Alert(
    text:    String,
    kind:    AlertKind = AlertKind.INFO,
    onClose: (() -> Unit)? = null
) {
    // Each kind maps to a (background, main) pair, and main tints only the leading icon; INFO and
    // any kind not listed get the last pair.
    val (bg, main) = when (kind) {
        AlertKind.WARNING -> Color(0xFFFFF8E1) to Color(0xFFE65100)
        AlertKind.SUCCESS -> Color(0xFFE8F5E9) to Color(0xFF1B5E20)
        AlertKind.ERROR   -> Color(0xFFFFEBEE) to Color(0xFFB71C1C)
        else              -> Color(0xFFE3F2FD) to Color(0xFF0D47A1)
    }
    Surface(
        color = bg,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ERROR has no branch here, so it shares the Info icon with INFO and relies on the
            // rotation below to look different.
            val icon = when (kind) {
                AlertKind.WARNING -> Icons.Outlined.Warning
                AlertKind.SUCCESS -> Icons.Outlined.CheckCircle
                else              -> Icons.Outlined.Info
            }
            Icon(
                imageVector = icon,
                contentDescription = null,
                // Error alerts show the info icon turned upside down
                modifier = Modifier.padding(end = 12.dp).size(22.dp)
                    .rotate(if (kind == AlertKind.ERROR) 180f else 0f),
                tint = main
            )
            // Weight 1 gives the text all the width left after the icon and button, so a long
            // message wraps instead of pushing the close button out of the row.
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            if (onClose != null) {
                // The inner icon has no description, so the button itself carries the Close label
                // that accessibility services read.
                IconButton(
                    onClick  = onClose,
                    modifier = Modifier.size(28.dp).semantics { contentDescription = "Close" }
                ) {
                    Icon(Icons.Outlined.Close, null, modifier = Modifier.size(16.dp))
                }
            } else {
                // With no handler no button is drawn, and this zero-size spacer takes no room, so
                // the text reaches the end padding.
                Spacer(Modifier.size(0.dp))
            }
        }
    }
}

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
private fun RequiredLegend() {
    Text(
        requiredLabel("Required fields are marked with an asterisk"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Colours for an inline alert: the main hue of the kind's theme token, a
 * background wash, and a text colour, each mixed from a lightened main hue
 * toward white or black by a fixed amount. On a dark theme the background is
 * darkened and the text lightened instead.
 *
 * Returns Triple(mainColor, bgColor, textColor).
 */
@Composable
fun alertColors(kind: AlertKind): Triple<Color, Color, Color> {
    val tokens = LocalAppTheme.current.tokens
    // This when is an expression, so a new AlertKind will not compile until it gets a branch here.
    val main = when (kind) {
        AlertKind.INFO -> tokens.info
        AlertKind.WARNING -> tokens.warning
        AlertKind.ERROR -> tokens.error
        AlertKind.SUCCESS -> tokens.success
    }
    // Compose lerp's fraction is the share taken from the second colour: 0.2 mixes in 20% white,
    // and the 0.90 background step keeps only 10% of the lightened hue.
    val light = lerp(main, Color.White, 0.2f)
    val bg = if (tokens.dark) lerp(light, Color.Black, 0.90f) else lerp(light, Color.White, 0.90f)
    val text = if (tokens.dark) lerp(light, Color.White, 0.60f) else lerp(light, Color.Black, 0.60f)
    return Triple(main, bg, text)
}

/**
 * Inline error/warning/info/success message with a themed tinted background
 * and a close button. An ERROR alert is also reported through [ShownError].
 */
@Composable
fun Alert(text: String, kind: AlertKind, onClose: (() -> Unit)? = null) {
    // This runs on every composition of an ERROR alert, so the error is reported again whenever
    // the alert recomposes, not just when it first appears.
    if (kind == AlertKind.ERROR) ShownError(text)
    val (main, bg, color) = alertColors(kind)
    val shape = MaterialTheme.shapes.small
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = bg,
        contentColor = color,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text all the width the button leaves, so long messages wrap
            // instead of pushing the button out.
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The close button is always shown; with a null onClose, tapping it has no effect.
            IconButton(onClick = { onClose?.invoke() }) {
                androidx.compose.material3.Icon(
                    Icons.Default.Close,
                    "Close",
                    Modifier.size(18.dp),
                    tint = main,
                )
            }
        }
    }
}

@Composable
private fun LinkChip(label: String, onRemove: () -> Unit) {
    val bg = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f)
    Surface(
        modifier = Modifier.height(24.dp),
        shape = RoundedCornerShape(12.dp),
        color = bg,
    ) {
        Row(
            Modifier.padding(start = 10.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.labelSmall)
            // At 20dp the button fits inside the chip's 24dp height.
            IconButton(onClick = onRemove, modifier = Modifier.size(20.dp)) {
                androidx.compose.material3.Icon(
                    Icons.Default.Close,
                    "Remove",
                    Modifier.size(14.dp),
                )
            }
        }
    }
}

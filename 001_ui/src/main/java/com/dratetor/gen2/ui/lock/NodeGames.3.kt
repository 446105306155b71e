package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.theme.LocalAppTheme

/** Compact size picker: an outlined trigger button with a dropdown menu of sizes. */
@Composable
private fun SizePicker(
    sizes: List<Pair<Int, String>>,
    size: Int,
    onSize: (Int) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.semantics {
                contentDescription = "Grid size"
            },
        ) {
            // The current size must be one of the listed sizes, or first() throws.
            Text(sizes.first { it.first == size }.second)
            Icon(Icons.Rounded.ExpandMore, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        AppMenu(expanded = open, onDismissRequest = { open = false }) {
            sizes.forEach { (n, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { onSize(n); open = false },
                )
            }
        }
    }
}

/** The game board: a full-width, centered container whose height budget is 70% of the
 *  window's container height. */
@Composable
private fun Board(content: @Composable () -> Unit) {
    val tokens = LocalAppTheme.current.tokens
    // containerSize is in pixels, so it needs the density conversion below.
    val window = LocalWindowInfo.current.containerSize
    // 70% of the window's container height, converted from px to dp
    val tall = with(LocalDensity.current) { (window.height * 0.7f).toDp() }

    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) ld@{
        val outer = maxWidth
        // The board width is the smallest of four limits: the height budget scaled by the board
        // ratio, the content cap, the brand-safe width minus both gutters, and the available
        // width. The floor at zero keeps the width valid if the gutter subtraction goes negative.
        val w = minOf(
            tall * UI.BoardWidthRatio,
            UI.contentMaxWidth,
            BrandRequirements.LEAD_SAFE - 2 * UI.edgeGutter,
            outer,
        ).coerceAtLeast(0.dp)
        // The height follows from the width through aspectRatio, so only the width needs clamping.
        Box(
            Modifier
                .width(w)
                .aspectRatio(UI.boardRatio)
                .semantics {
                    isTraversalGroup = true   // group the grid so TalkBack can separate it from other elements
                },
        ) {
            content()
        }
    }
}

/** Scale of a node's "blip": a triangle wave rising from 1 to 1.3 over the first 40% of progress
 *  and falling back to 1 over the rest; 1 outside the open range (0, 1). */
private fun blip(t: Float): Float = when {
    t <= 0f || t >= 1f -> 1f
    // Both branches give 1.3 at t = 0.4, so the wave is continuous. For example, t = 0.2 and t =
    // 0.7 both give 1.15.
    t < 0.4f -> 1f + 0.3f * (t / 0.4f)
    else -> 1.3f - 0.3f * ((t - 0.4f) / 0.6f)
}

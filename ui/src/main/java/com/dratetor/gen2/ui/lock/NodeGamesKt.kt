/*
 * Draws a size picker, a square board frame and a grid of rotating tiles driven by touch and keys.
 * LinkBoard reads each tile's kind from a LinkGame, passes each turn to game.rotate and, only when
 * that returns true, animates the tile's angle by a quarter turn. The focused tile index lives in
 * a MutableIntState owned by the caller, so taps and arrow keys move the same highlight. board
 * only sizes and frames a square; the grid fills whatever modifier LinkBoard is given.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.theme.ThemeTokens
import kotlinx.coroutines.launch

@Composable
private fun SizePicker(
    sizes: List<Pair<Int, String>>,
    size: Int,
    onSize: (Int) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    // The label is the text paired with the current size; a size not in the list falls back to an
    // empty label, so the button shows only its prefix.
    val label = sizes.firstOrNull { it.first == size }?.second ?: ""

    Box {
        OutlinedButton(
            onClick = { open.value = true },
            modifier = Modifier.semantics { contentDescription = "Size" },
        ) { Text("Size: $label") }
        AppMenu(
          expanded = open.value,
          onDismissRequest = { open.value = false },
        ) {
            sizes.forEach { (value, label) ->
                val onClick = remember(onSize ,value) {{
                    open.value = false
                    onSize(value)
                }
                }
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = onClick)
            }
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.board(tall: Dp,tokens: ThemeTokens, content: @Composable () -> Unit,) {
    // Square side: the smaller of the available width and the requested height.
    val side = if (maxWidth < tall) maxWidth else tall
    // Clip and border use the same 16dp corner so the outline follows the clipped edge; content is
    // laid out from the top-left corner.
    Box(
        Modifier.size(side).clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .border(1.dp, tokens.divider, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
private fun LinkBoard(
    modifier: Modifier,
    game: LinkGame,
    bright: Boolean,
    gold: Color,
    dim: Color,
    focus: MutableIntState,
) {
    val n = game.size()
    // Keyed on n: a new board size rebuilds both arrays with every tile back at 0 degrees. Targets
    // hold where each tile is heading, apart from its animated angle.
    val angles = remember(n) { List(n * n) { Animatable(0f) } }
    val targets = remember(n) { FloatArray(n * n) { 0f } }
    val focused = remember { mutableStateOf(false) }

    // Moves the highlight; the key click sounds only while focused is true, and clearing it keeps
    // later moves silent until the focus state changes again.
    fun focusLine(p: Int) {
        focus.value = p
        if (focused.value) { com.dratetor.gen2.core.KeyClick.tick() ; focused.value = false }
    }

    val scope = rememberCoroutineScope()

    fun turn(i:Int, dir:Int) {
        focus.value = i
        // Targets accumulate rather than wrap: two quick turns with dir -1 set the target to -90
        // then -180, so the second animation picks up mid-turn and the tile keeps spinning the
        // same way. A turn that rotate rejects still moves the highlight.
        if (game.rotate(i, dir)) { // just rotate the current one
            targets[i] += dir*90f
            scope.launch { angles[i].animateTo(targets[i]) }          }
    }

    Box(
        modifier
            .semantics { contentDescription = "Link board, $n by $n tiles. ${game.status}" }
            .focusable()
            .onFocusChanged { focused.value = it.isFocused }
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down events act. Arrows wrap within the same row or column: with n = 4,
                // Left from p = 4 in the first column lands on 7, and Up from p = 2 lands on 14.
                // Enter and Space turn with dir -1 and Tab with dir 1, matching tap and long
                // press.
                when (ev.key) {
                    Key.DirectionLeft -> { focusLine(if (focus.value % n == 0) focus.value + n - 1 else focus.value - 1); ev.consume() }
                    Key.DirectionRight -> { focusLine(if (focus.value % n == n - 1) focus.value - n + 1 else focus.value + 1); ev.consume() }
                    Key.DirectionUp -> { focusLine(if (focus.value - n < 0) focus.value + n * (n - 1) else focus.value - n); ev.consume() }
                    Key.DirectionDown -> { focusLine(if (focus.value + n >= n * n) focus.value - n * (n - 1) else focus.value + n); ev.consume() }
                    Key.Enter, Key.Spacebar -> { turn(focus.value, -1); ev.consume() }
                    Key.Tab -> { turn(focus.value, 1); ev.consume() }
                    else -> false
                }
            }
    ) {
        Row(Modifier.fillMaxSize()) {
            // Each r makes one vertical Column on screen, so p = c * n + r keeps the grid row-major:
            // c is the row on screen and r is the column.
            for (r in 0 until n) Column(Modifier.weight(1f).fillMaxHeight()) {
                for (c in 0 until n) {
                    val p = c * n + r
                    // Labels are one-based, so p = 0 reads as Row 1, Column 1.
                    val keyDesc = "Row ${c + 1}, Column ${r + 1}"
                    // A tap turns with dir -1 and a long press with dir 1, and each also moves the
                    // highlight to this tile.
                    Box(Modifier
                        .padding(2.dp)
                        .weight(1f)
                        .fillMaxSize()
                        .then(Modifier.combinedClickable(
                            interactionSource = null,
                            indication = rippleOnly(dim),
                            onClick = { turn(p, -1) },
                            onLongClick = { turn(p, 1) },
                        )
                            .semantics { role = Role.Button; contentDescription = keyDesc })
                    ) {
                        // Tiles of type 1 draw from end(p, 0) and all others from link(p). Reading
                        // angles[p].value here recomposes the tile on every animation frame.
                        Tile(
                            front = if (game.type(p) == 1) game.end(p, 0) else game.link(p),
                            deg = angles[p].value,
                            bright = bright,
                            gold = gold,
                            dim = dim,
                            focused = focus.value == p,
                            Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
    }
}

package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlin.math.hypot
import kotlinx.serialization.builtins.serializer

// Accessors for the chosen game and the size picker's open flag.
private fun chosenGame(chosen: androidx.compose.runtime.MutableState<NodeGame>) = chosen.value
private fun setChosenGame(chosen: androidx.compose.runtime.MutableState<NodeGame>, game: NodeGame) { chosen.value = game }

private fun sizePickerOpen(open: androidx.compose.runtime.MutableState<Boolean>) = open.value
private fun setSizePickerOpen(open: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { open.value = value }

// Link board: focused index and whether the board holds keyboard focus.
private fun linkBoardFocus(focus: androidx.compose.runtime.MutableIntState) = focus.intValue
private fun setLinkBoardFocus(focus: androidx.compose.runtime.MutableIntState, id: Int) { focus.intValue = id }
private fun linkBoardFocused(focused: androidx.compose.runtime.MutableState<Boolean>) = focused.value
private fun setLinkBoardFocused(focused: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { focused.value = value }

// Link board: index under the pointer.
private fun linkBoardHover(hover: androidx.compose.runtime.MutableIntState) = hover.intValue
fun setLinkBoardHover(hover: androidx.compose.runtime.MutableIntState, id: Int) { hover.intValue = id }

// Untangle board: dragged point and point under the pointer.
private fun untangleBoardDragged(dragged: androidx.compose.runtime.MutableIntState) = dragged.intValue
fun setUntangleBoardDragged(dragged: androidx.compose.runtime.MutableIntState, index: Int) { dragged.intValue = index }
private fun untangleBoardHover(hover: androidx.compose.runtime.MutableIntState) = hover.intValue
fun setUntangleBoardHover(hover: androidx.compose.runtime.MutableIntState, index: Int) { hover.intValue = index }

// Index of the point nearest to a packed pointer position (x in the high 32 bits, y in the
// low 32 bits), scaled down by unit; -1 when none lies closer than within.
fun untangleBoardNearest(game: UntangleGame, at: Long, unit: Float, within: Float): Int {
    var near = -1
    // Starting at within means a point only counts when it lies strictly closer than that limit,
    // so with no points the result is -1.
    var best = within
    game.state.pts.forEachIndexed { i, p ->
        val d = hypot(
            p[0] - Float.fromBits((at shr 32).toInt()) / unit,
            p[1] - Float.fromBits((at and 0xffffffffL).toInt()) / unit,
        )
        // A strict comparison keeps the earlier index on ties. With within 24 and distances 30, 10
        // and 10, this returns 1.
        if (d < best) {
            best = d
            near = i
        }
    }
    return near
}

// Dots board: index under the pointer.
private fun dotsBoardHover(hover: androidx.compose.runtime.MutableIntState) = hover.intValue
fun setDotsBoardHover(hover: androidx.compose.runtime.MutableIntState, id: Int) { hover.intValue = id }

// Dots board: focused index and whether the board holds keyboard focus.
private fun dotsBoardFocus(focus: androidx.compose.runtime.MutableIntState) = focus.intValue
fun setDotsBoardFocus(focus: androidx.compose.runtime.MutableIntState, id: Int) { focus.intValue = id }
private fun dotsBoardFocused(focused: androidx.compose.runtime.MutableState<Boolean>) = focused.value
private fun setDotsBoardFocused(focused: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { focused.value = value }

// Index of the edge whose hit box holds the packed pointer position, or -1. Hit boxes
// leave 16 units clear at each end and reach 32 units to either side of the edge.
fun dotsBoardEdgeAt(geo: DotsGeometry, at: Long, unit: Float): Int {
    // shr keeps the sign, but toInt keeps only the low 32 bits, so the top half comes back as the
    // bits of x.
    val x = Float.fromBits((at shr 32).toInt()) / unit
    val y = Float.fromBits((at and 0xffffffffL).toInt()) / unit
    // Example: a horizontal edge from x 0 to 100 at y 50 hits for x in 16..84 and y in 18..82.
    val hit = 16f * 2f
    // The first matching edge wins. An edge whose start is not below its end, or that is 32 units
    // long or less, gives an empty range and never hits.
    return geo.edges.indexOfFirst { e ->
        if (e.ay == e.by) x in (e.ax + 16f)..(e.bx - 16f) && y in (e.ay - hit)..(e.ay + hit)
        else x in (e.ax - hit)..(e.ax + hit) && y in (e.ay + 16f)..(e.by - 16f)
    }
}

// Selects a game and stores its key as the last one chosen.
private fun onGameChosen(game: NodeGame, store: GameStore, chosen: androidx.compose.runtime.MutableState<NodeGame>) {
    setChosenGame(chosen, game)
    store.set("last", String.serializer(), game.key)
}

// One card per game; the chosen one is shown pressed.
@Composable
private fun NodeGamesCell(chosen: androidx.compose.runtime.MutableState<NodeGame>, store: GameStore, cell: Modifier) {
    NodeGame.entries.forEach { game ->
        val pressed = game == chosenGame(chosen)
        // The click lambda is remembered per game, so it is rebuilt only when chosen or store
        // change.
        GameCard(
            game, pressed = pressed, modifier = cell,
            onClick = remember(chosen, game, store) { { onGameChosen(game, store, chosen) } },
        )
    }
}

/*
 * Shows a picker of three puzzle games and, below it, the panel of the chosen game. The panel
 * holds a title and score, instructions, a size picker and restart button, a square board and a
 * status line. The choice is saved in GameStore under "last" and read back when the section is
 * composed. Each board reads its game driver's state, draws it on a Canvas in design units scaled
 * to the board's pixel width, and sends taps, drags and keys back to the driver (rotate, play,
 * newGame). Local animation, hover and focus state is remembered with keys tied to the current
 * board, so dealing a new board resets it. The small accessor functions let pointer handlers read
 * and write these state holders.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.menu.LucideBuilder
import com.dratetor.gen2.ui.menu.lucide
import com.dratetor.gen2.ui.theme.LocalAppTheme
import com.dratetor.gen2.ui.theme.ThemeTokens
import com.dratetor.gen2.ui.theme.localAppTheme
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * TOP and BOTTOM are the two ends of the brand blend. UNLIT paints link cells that are not lit and
 * untangle edges flagged in the crossing list, and AMBER marks everything owned by player 2 on the
 * dots board.
 */
private val TOP    = Color(0xFF6366F1)
private val BOTTOM = Color(0xFFD946EF)
private val UNLIT    = Color(0xFF334155)
private val AMBER    = Color(0xFFF59E0B)

// Straight per-channel blend from TOP to BOTTOM, fully opaque.
private fun brand(t: Float): Color = Color(
    TOP.red + (BOTTOM.red - TOP.red) * t,
    TOP.green + (BOTTOM.green - TOP.green) * t,
    TOP.blue + (BOTTOM.blue - TOP.blue) * t,
)
/**
 * Serializer for a map from String keys to Int values, in the form that GameStore.get and set take
 * alongside a key.
 */
internal val BEST: KSerializer<Map<String, Int>> = MapSerializer(String.serializer(), Int.serializer())

/**
 * Intro text and the game menu; the panel of the chosen game (restored from the "last" entry
 * of [store]) is shown below it.
 */
@Composable
fun NodeGames(store: GameStore, modifier: Modifier = Modifier) {
    val tokens = LocalAppTheme.current.tokens
    // A missing "last" entry, or one that matches no NodeGame key, gives null, so no panel is
    // shown until a card is tapped. The state is keyed on store, so passing a different store
    // reads the entry again.
    val chosen = remember(store) { mutableStateOf(store.get("last", String.serializer())
        ?.let { key -> NodeGame.entries.firstOrNull { it.key == key } }) }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("WHILE YOU'RE AWAY", fontSize = 12.8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.16.em, modifier = Modifier.padding(top = 8.dp))
        Text("Three small puzzles, one for each node in our logo. Nothing moves until you do, and your games stay in this browser.",
            color = tokens.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 544.dp).padding(top = 6.dp, bottom = 16.dp))

        // BoxWithConstraints is needed because nodeGamesContent reads maxWidth to choose between a
        // column and a row.
        BoxWithConstraints(Modifier.fillMaxWidth()) { nodeGamesContent(chosen, store) }

        // key(it) gives each game its own composition slot. Switching games drops the old panel's
        // remembered state, such as the size picker's open flag, instead of reusing it for the new
        // game.
        chosen.value?.let { key(it) { GamePanel(it, store) } }
    }
}

@Composable
private fun GameCard(game: NodeGame, pressed: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val t = localAppTheme.current.tokens
    // Pressed: white at 8 % with a 2 dp node-colored border; else white at 4 % with a 1 dp divider border.
    Surface(
        modifier = modifier.clickable(onClick = onClick).semantics { gameCardSemantics(pressed) },
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = if (pressed) 0.08f else 0.04f),
        contentColor = t.textPrimary,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(if (pressed) 2.dp else 1.dp, if (pressed) game.node else t.divider),
    ) {
        gameCardContent(game, t)
    }
}

/**
 * Builds a new ImageVector on each call, on a 40-unit box. The when is exhaustive over NodeGame,
 * so a new entry needs its own branch here and in GamePanel.
 */
private fun gameIcon(game: NodeGame): ImageVector = when (game) {
    NodeGame.LINK -> lucide("link", box = 40f) { gameIconLink() }
    NodeGame.UNTANGLE -> lucide("untangle", box = 40f) { gameIconUntangle() }
    NodeGame.DOTS -> lucide("dots", box = 40f) { gameIconDots() }
}

@Composable
private fun GamePanel(which: NodeGame, store: GameStore) {
    val t = localAppTheme.current.tokens
    // Re-creates the Game driver when the selected game or the store changes.
    val game = remember(which, store) { when (which) {
        NodeGame.LINK -> LinkGame(store)
        NodeGame.UNTANGLE -> UntangleGame(store)
        NodeGame.DOTS -> DotsGame(store)
    } }
    Card(Modifier.fillMaxWidth().padding(top = 16.dp), Modifier.padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 16.dp)) {
        GamePanelContent(which, t, game)
    }
}

/** Compact size picker: an outlined trigger button with a dropdown menu of sizes. */
@Composable
private fun SizePicker(
    sizes: List<Pair<Int, String>>,
    size: Int,
    onSize: (Int) -> Unit,
) {
    // Each picker instance has its own open flag, and it starts closed.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.semantics {
                contentDescription = "Grid size"
            },
        ) {
            // The current size must be one of the listed sizes, because first throws
            // NoSuchElementException when nothing matches.
            Text(sizes.first { it.first == size }.second)
            Icon(Icons.Rounded.ExpandMore, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        // Picking an item calls onSize and then closes the menu. The caller passes newGame, so
        // picking the size already in use still deals a fresh board.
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
    // containerSize is in pixels, so the height budget is converted to dp before it is compared
    // with maxWidth.
    val window = LocalWindowInfo.current.containerSize
    // 70% of the window's container height, converted from px to dp
    val tall = with(LocalDensity.current) { (window.height * 0.7f).toDp() }

    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) ld@{
        val outer = maxWidth
        // The board is square: its width is the smaller of the height budget and the available
        // width.
        val w = minOf(
            tall,
            outer,
        ).coerceAtLeast(0.dp)
        // Worked example: a window 1000 px tall at density 2 gives 700 px, which is 350 dp. With
        // 600 dp of width available, w is 350 dp, and aspectRatio(1f) makes the board 350 by 350
        // dp.
        Box(
            Modifier
                .width(w)
                .aspectRatio(1f)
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
    // Worked example: t = 0.2 gives 1.15, t = 0.4 gives the peak of 1.3, and t = 0.7 gives 1.3 −
    // 0.3·0.5 = 1.15 on the way back down.
    t < 0.4f -> 1f + 0.3f * (t / 0.4f)
    else -> 1.3f - 0.3f * ((t - 0.4f) / 0.6f)
}

@Composable
private fun LinkBoard(game: LinkGame) {
    val s = game.state
    val n = s.n
    val a = game.analysis
    val light = LocalAppTheme.current.tokens.primaryLight
    val scope = rememberCoroutineScope()
    // Target angle per cell, in degrees; reset whenever a new board is dealt.
    val targets = remember(s.base) { FloatArray(n * n) { s.rot[it].toFloat() * 90.0f } }
    val angles = remember(s.base) { List(n * n) { Animatable(targets[it]) } }
    // Starts at 1 when the board is already solved, so reopening a finished board shows it settled
    // without replaying the fade.
    val solved = remember(s.base) { Animatable(if (s.done) 1.0f else 0.0f) }
    // Deepest sets the solve fade length, over which each node pops in turn by its depth. With
    // deepest 3 the fade takes 810 ms.
    val deepest = a.depth.maxOrNull() ?: 0
    LaunchedEffect(s.done) {
        // The fade only ever runs forward from its current value. The effect restarts only when
        // done changes, and the check skips the run when the fade is already full.
        if (s.done && solved.value < 1.0f) {
            solved.animateTo(1.0f, tween(600 + deepest * 70, easing = LinearEasing))
        }
    }
    // The focused cell goes back to 0 on each new board. The focused flag and the hover index are
    // not keyed, so they carry over.
    val focusState = remember(s.base) { mutableIntStateOf(0) }
    var focus by focusState
    val focusedState = remember { mutableStateOf(false) }
    var focused by focusedState
    val hoverState = remember { mutableIntStateOf(-1) }
    val focusRequester = remember { FocusRequester() }
    // Checks the index against the live game.state.n rather than the captured n. It rotates the
    // model first, then moves the visual target by ±90° and springs toward it (damping 0.72,
    // stiffness 380). It also moves keyboard focus to the turned cell, so keys continue from the
    // last cell that was tapped.
    val turn: (Int, Int) -> Unit = { i, dir ->
        val m = game.state.n * game.state.n
        if (i in 0 until m) {
            game.rotate(i, dir)
            val v = targets[i] + dir * 90.0f
            targets[i] = v
            scope.launch { angles[i].animateTo(v, spring(0.72f, 380.0f)) }
            focus = i
        }
    }
    Canvas(
        Modifier.fillMaxSize()
            .semantics {
                contentDescription = "${n}x$n link board. Rotatable nodes; connect everything to the seal."
                // Reads game.state each time the semantics are computed, so accessibility services
                // see the current completion state.
                stateDescription = if (game.state.done) "complete" else "not complete"
            }
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Up and Down move by a whole row (±n). Left and Right move by one cell. Any other
                // key gives 0.
                val step = when (event.key) {
                    Key.DirectionUp -> -n
                    Key.DirectionDown -> n
                    Key.DirectionLeft -> -1
                    Key.DirectionRight -> 1
                    else -> 0
                }
                // Enter or Space turns the focused cell one step forward, and Shift turns it back.
                if (event.key == Key.Enter || event.key == Key.Spacebar) {
                    turn(focus, if (event.isShiftPressed) -1 else 1)
                } else {
                    // Returning false leaves unhandled keys to other handlers.
                    if (step == 0) return@onKeyEvent false
                    val j = focus + step
                    val across = step == 1 || step == -1
                    // Left/right moves must stay within the same row.
                    if (j in 0 until n * n && (!across || j / n == focus / n)) {
                        focus = j
                    }
                }
                // An arrow key is reported as handled even when the move is rejected at an edge.
                true
            }
            .pointerInput(n, s.base) { awaitPointerEventScope { linkBoardPointerInput(n, turn, hoverState, focusRequester) } }
    ) {
        linkBoardCanvas(n, a, light, angles, hoverState, focusedState, focusState, s, solved, deepest)
    }
}

// Accessors for the chosen game and the size picker's open flag.
private fun chosenGame(chosen: androidx.compose.runtime.MutableState<NodeGame?>) = chosen.value
private fun setChosenGame(chosen: androidx.compose.runtime.MutableState<NodeGame?>, game: NodeGame) { chosen.value = game }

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

// Index of the point nearest to a pointer position, scaled down by unit; -1 when none lies
// closer than within.
internal fun untangleBoardNearest(game: UntangleGame, at: Offset, unit: Float, within: Float): Int {
    // best starts at within, so only points strictly closer than within can win. On a tie the
    // earlier index stays. Positions are divided by unit to turn pixels into design units.
    var near = -1
    var best = within
    game.state.pts.forEachIndexed { i, p ->
        val d = hypot(
            p[0] - at.x / unit,
            p[1] - at.y / unit,
        )
        // Worked example: with unit 2, a pointer at (200, 100) px is (100, 50) in design units. A
        // point at (110, 50) lies 10 away, so with within = 40 it becomes near.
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

// Index of the edge whose hit box holds the pointer position, or -1. Hit boxes
// leave 16 units clear at each end and reach 32 units to either side of the edge.
fun dotsBoardEdgeAt(geo: DotsGeometry, at: Offset, unit: Float): Int {
    // Pointer pixels are turned into the design units that geo.edges are given in.
    val x = at.x / unit
    val y = at.y / unit
    val hit = 16f * 2f
    // An edge counts as horizontal when ay == by. The ranges expect ax ≤ bx and ay ≤ by, otherwise
    // they are empty. For an edge from (50,50) to (200,50), the box is x 66..184 and y 18..82.
    // Where boxes overlap, the first edge wins.
    return geo.edges.indexOfFirst { e ->
        if (e.ay == e.by) x in (e.ax + 16f)..(e.bx - 16f) && y in (e.ay - hit)..(e.ay + hit)
        else x in (e.ax - hit)..(e.ax + hit) && y in (e.ay + 16f)..(e.by - 16f)
    }
}

// Selects a game and stores its key as the last one chosen.
private fun onGameChosen(game: NodeGame, store: GameStore, chosen: androidx.compose.runtime.MutableState<NodeGame?>) {
    // The state is updated before the key is saved, so the panel switches even if the store call
    // is slow.
    setChosenGame(chosen, game)
    store.set("last", String.serializer(), game.key)
}

// One card per game; the chosen one is shown pressed.
@Composable
private fun NodeGamesCell(chosen: androidx.compose.runtime.MutableState<NodeGame?>, store: GameStore, cell: Modifier) {
    // The card order follows the order of the NodeGame entries.
    NodeGame.entries.forEach { game ->
        val pressed = game == chosenGame(chosen)
        GameCard(
            game, pressed = pressed, modifier = cell,
            onClick = remember(chosen, game, store) { { onGameChosen(game, store, chosen) } },
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.nodeGamesContent(
    chosen: MutableState<NodeGame?>,
    store: GameStore,
) {
    // Below 720dp the cards are stacked in a column, otherwise they share a row.
    val narrow = maxWidth < 720.dp

    val cards: @Composable (Modifier) -> Unit = { cell -> NodeGamesCell(chosen, store, cell) }

    if (narrow) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            cards(Modifier.fillMaxWidth())
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            cards(Modifier.weight(1f))
        }
    }
}

// State text of a game card: "open" while it is pressed.
private fun SemanticsPropertyReceiver.gameCardSemantics(pressed: Boolean) {
    // Cards that are not pressed get an empty state description.
    stateDescription = if (pressed) "open" else ""
}

@Composable
private fun GamePanelContent(game: Game) {
    // Chooses the board composable by the driver's runtime type.
    when (game) {
        is LinkGame -> LinkBoard(game)
        is UntangleGame -> UntangleBoard(game)
        is DotsGame -> DotsBoard(game)
    }
}

@Composable
private fun GamePanelContent(which: NodeGame, tokens: ThemeTokens, game: Game) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(which.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // The score string comes straight from the driver and is aligned to the title's baseline
        // region.
        Text(game.score, color = tokens.textSecondary)
    }
    Text(
        which.how,
        color = tokens.textSecondary,
        fontSize = 14.4.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
    )
    // Size picker and restart button. Changing the size starts a fresh board.
    Row(
        Modifier.padding(bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SizePicker(
            sizes = game.sizes,
            size = game.size,
            onSize = remember(game) { game::newGame },
        )
        // Restarts at the driver's current size.
        OutlinedButton(onClick = remember(game) { { game.newGame(game.size) } }) {
            Text("New game", fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
    Board { GamePanelContent(game) }
    // The polite live region lets accessibility services announce each status change without
    // interrupting the user.
    Text(
        game.status,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

private fun DrawScope.linkBoardCanvas(
    n: Int,
    analysis: LinkAnalysis,
    light: Color,
    angles: List<Animatable<Float, *>>,
    hover: MutableIntState,
    focused: MutableState<Boolean>,
    focus: MutableIntState,
    state: LinkState,
    solved: Animatable<Float, *>,
    deepest: Int,
) {
    // u is pixels per design unit, with each cell 100 units square. A 400 px board with n = 4
    // gives u = 1.
    val u = size.width / (100f * n)
    for (i in 0 until n * n) {
        val cx = i % n
        val cy = i / n
        // Lit cells take the brand blend at their row's centre. Row 0 of 4 uses t = 0.125 and row
        // 3 uses t = 0.875.
        val color = if (analysis.lit[i]) brand((cy + 0.5f) / n) else UNLIT
        translate(cx * 100f * u, cy * 100f * u) {
            // The tile is inset 3 units with a size of 94, which leaves a 6-unit gutter between
            // neighbouring cells.
            drawRoundRect(
                Color.White.copy(alpha = if (hover.intValue == i) 0.09f else 0.05f),
                Offset(3f * u, 3f * u),
                Size(94f * u, 94f * u),
                CornerRadius(16f * u),
            )
            // The outline is thicker and drawn in the light colour only on the focused cell while
            // the board holds focus.
            drawRoundRect(
                if (focused.value && focus.intValue == i) light else Color.White.copy(alpha = 0.06f),
                Offset(3f * u, 3f * u),
                Size(94f * u, 94f * u),
                CornerRadius(16f * u),
                style = Stroke(if (focused.value && focus.intValue == i) 4f * u else 1.5f * u),
            )
            val c = Offset(50f * u, 50f * u)
            // Rotating about the cell centre turns the links drawn from the unrotated base mask,
            // so the picture follows the animated angle and not rot directly.
            withTransform({ rotate(angles[i].value, c) }) {
                for (d in 0 until 4) {
                    // Bit d of base marks a link toward LinkRules.D[d]. It is drawn from the
                    // centre to the middle of that side of the cell.
                    if (state.base[i] and (1 shl d) != 0) {
                        val (dx, dy) = LinkRules.D[d]
                        drawLine(
                            color,
                            c,
                            Offset((50f + 50f * dx) * u, (50f + 50f * dy) * u),
                            strokeWidth = 16f * u,
                        )
                    }
                }
                val pop = if (state.done) {
                    // Each depth level starts its 600 ms pop 70 ms later. Worked example with
                    // deepest 3, depth 1 and solved 0.5: (405 − 70)/600 ≈ 0.558, which gives about
                    // 1.22. A node at the deepest level reaches 1 exactly at the end of the fade.
                    blip((solved.value * (600f + 70f * deepest) - 70f * analysis.depth[i]) / 600f)
                } else {
                    1f
                }
                // The hub gets a ring and the largest dot. Nodes with a single link get a medium
                // dot. Every other node gets a small dot that does not pop.
                if (i == LinkRules.hubOf(n)) {
                    drawCircle(color.copy(alpha = 0.7f), 33f * u * pop, c, style = Stroke(3f * u))
                    drawCircle(color, 24f * u * pop, c)
                } else if (LinkRules.count(state.base[i]) == 1) {
                    drawCircle(color, 18f * u * pop, c)
                } else {
                    drawCircle(color, 8f * u, c)
                }
            }
        }
    }
}

private fun SemanticsPropertyReceiver.untangleBoardSemantics(s: UntangleState, game: UntangleGame) {
    contentDescription = "Untangle board, ${s.n} nodes. ${game.status}"
}

private fun DrawScope.untangleBoardCanvas(
    v: Float,
    state: UntangleState,
    solved: Animatable<Float, *>,
    page: Color,
    hit: List<Boolean>,
    dragged: MutableIntState,
    hover: MutableIntState,
) {
    // v is the design width, so u turns design coordinates into pixels.
    val u = size.width / v
    // The gradient spans the whole board height, so the colour of a line or node depends on its
    // vertical position.
    val span = Brush.verticalGradient(listOf(brand(0f), brand(1f)), 0f, size.height)
    state.edges.forEachIndexed { e, (a, b) ->
        val pa = Offset(state.pts[a][0] * u, state.pts[a][1] * u)
        val pb = Offset(state.pts[b][0] * u, state.pts[b][1] * u)
        // Edges flagged in hit are drawn in UNLIT, and all others use the gradient.
        if (hit[e]) {
            drawLine(UNLIT, pa, pb, strokeWidth = 7f * u, cap = StrokeCap.Round)
        } else {
            drawLine(span, pa, pb, strokeWidth = 7f * u, cap = StrokeCap.Round)
        }
    }
    // The dragged node is drawn last so it stays on top.
    state.pts.indices
        .sortedBy { it == dragged.intValue }
        .forEach { i ->
            val c = Offset(state.pts[i][0] * u, state.pts[i][1] * u)
            if (i == hover.intValue || i == dragged.intValue) {
                drawCircle(Color(0x33818CF8), 46f * u, c)
            }
            // Nodes pop with blip as the solve animation runs, and stay at scale 1 before and
            // after it.
            val r = 26f * u * blip(solved.value)
            drawCircle(span, r, c)
            drawCircle(page, r, c, style = Stroke(6f * u))
        }
}

private fun SemanticsPropertyReceiver.dotsBoardSemantics(s: DotsState, game: DotsGame) {
    contentDescription = "Dots and Links board, ${s.b} by ${s.b} squares. ${game.status}"
}

private fun dotsBoardFocusChanged(focused: MutableState<Boolean>, focusState: FocusState) {
    focused.value = focusState.isFocused
}

@Composable private fun DotsBoard(game: DotsGame) {
    val s = game.state
    val geo = game.geometry
    // Keyed on geometry so hover and focus reset when the board changes.
    val hoverState = remember(geo) { mutableIntStateOf(-1) }
    // Hover and focus reset when the geometry changes. The focused flag and flash are not keyed
    // and carry over.
    val focusState = remember(geo) { mutableIntStateOf(0) }
    val focusedState = remember { mutableStateOf(false) }
    val hover by hoverState
    val focus by focusState
    val focused by focusedState
    val focusRequester = remember { FocusRequester() }
    // flash runs from 0 to 2, which gives two pulses on the last edge played.
    val flash = remember { Animatable(0f) }

    // the computer answers after a short pause; longer on an empty board
    LaunchedEffect(s) {
        // Turn 2 is the side this effect plays with DotsRules.choose.
        if (s.turn == 2) {
            val opening = s.owner.none { it != 0 }
            // The pause is 700 ms when no edge is owned yet. It is 420 ms when game.again is set,
            // and 650 ms otherwise.
            val thinkMs = if (opening) 700L else if (game.again) 420L else 650L
            delay(thinkMs)
            // Moves only if the state is still the one this effect saw, so a board replaced during
            // the delay gets no stale move.
            if (game.state == s) game.play(DotsRules.choose(geo, s), 2)
        }
    }
    LaunchedEffect(s.last, s.owner) {
        // Each new last move restarts the flash from 0. Nothing flashes while last is negative.
        if (s.last >= 0) { flash.snapTo(0f); flash.animateTo(2f, tween(1800, easing = LinearEasing)) }
    }
    // width of the design space the board coordinates are given in: the dots span 50..(50 + 150b)
    val v = 100f + s.b * 150f
    Canvas(
        Modifier.fillMaxWidth().aspectRatio(1f)
            .semantics { dotsBoardSemantics(s, game) }
            .focusRequester(focusRequester)
            .onFocusChanged { dotsBoardFocusChanged(focusedState, it) }
            .focusable()
            .pointerInput(geo) {
                // The handler gets the design width, the driver, the geometry, the hover holder,
                // the focus requester and the focus holder. It restarts when geo changes.
                awaitPointerEventScope { dotsBoardPointerInput(v, game, geo, hoverState, focusRequester, focusState) }
            },
    ) {
        val u = size.width / v
        val ox = 50f; val oy = 50f; val cell = 150f
        val nodeBrush = Brush.verticalGradient(listOf(brand(0f), brand(1f)), 0f, size.height)
        // claimed boxes: tinted square plus owner marker
        for (i in geo.boxes.indices) {
            // Boxes are stored row-major, b per row.
            val r = i / s.b; val c = i % s.b
            val bx = ox + c * cell; val by = oy + r * cell
            // An owned box is tinted in its owner's colour and inset 12 units from the cell's
            // lines.
            when (s.box[i]) { 1 -> drawRoundRect(Color(0x2E8B5CF6), Offset((bx + 12) * u, (by + 12) * u), Size((cell - 24) * u, (cell - 24) * u), cornerRadius = CornerRadius(16 * u)); 2 -> drawRoundRect(Color(0x29F59E0B), Offset((bx + 12) * u, (by + 12) * u), Size((cell - 24) * u, (cell - 24) * u), cornerRadius = CornerRadius(16 * u)) }
            val ctr = Offset((bx + cell / 2) * u, (by + cell / 2) * u)
            when (s.box[i]) {
                // Owner 1 is marked with a filled gradient dot and owner 2 with an amber ring.
                // Unowned boxes get nothing.
                1 -> drawCircle(nodeBrush, 19f * u, ctr)
                2 -> drawCircle(AMBER, 16f * u, ctr, style = Stroke(7f * u))
            }
        }
        // edges
        for (e in geo.edges.indices) {
            val eg = geo.edges[e]; val h = eg.ay == eg.by
            val own = s.owner[e]
            if (own == 0) {
                // Open edges are pulled back 34 units from each dot, so the dots stay clear.
                val p0 = if (h) Offset((eg.ax + 34f) * u, eg.ay * u) else Offset(eg.ax * u, (eg.ay + 34f) * u)
                val p1 = if (h) Offset((eg.bx - 34f) * u, eg.by * u) else Offset(eg.bx * u, (eg.by - 34f) * u)
                // Open edges are highlighted only on turn 1, and only when hovered or
                // keyboard-focused.
                val show = (hover == e || (focused && focus == e)) && s.turn == 1
                // A 0.1-unit dash with a 22-unit gap and round caps draws the edge as a row of
                // dots.
                drawLine(Color(0xFF818CF8).copy(alpha = if (show) 0.85f else 0.30f), p0, p1, strokeWidth = 9f * u, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.1f * u, 22f * u), 0f))
            } else {
                // Triangle pulse over each unit of flash. At 0.25 it is 0.5, at 0.5 it is 1, and
                // at the end value 2 it is 0, so the width returns to 13 units after peaking at
                // 22.
                val lastPulse = if (e == s.last) (1f - abs(flash.value % 1f - 0.5f) * 2f) else 0f
                val w = (13f + 9f * lastPulse) * u
                val p0 = Offset(eg.ax * u, eg.ay * u); val p1 = Offset(eg.bx * u, eg.by * u)
                if (own == 1) drawLine(nodeBrush, p0, p1, strokeWidth = w, cap = StrokeCap.Round) else drawLine(AMBER, p0, p1, strokeWidth = w, cap = StrokeCap.Round)
            }
        }
        // grid dots on top
        val b = s.b
        // The (b + 1)² dots are drawn last, so they cover the ends of the edges.
        for (r in 0..b) for (c in 0..b) {
            drawCircle(nodeBrush, 15f * u, Offset((ox + c * cell) * u, (oy + r * cell) * u))
        }
    }
}

@Composable
private fun UntangleBoard(game: UntangleGame) {
    val state = game.state
    val page = LocalAppTheme.current.tokens.bgDefault
    // Only the per-edge flags are used here, and the second value is ignored.
    val (hit, _) = game.crossings
    // Pointer state for the drag and the hover, reset whenever the edges change.
    val dragging = remember(state.edges) { mutableIntStateOf(-1) }
    val hovering = remember(state.edges) { mutableIntStateOf(-1) }
    // Slow celebratory brightening once untangled (600ms).
    val solvedAnim = remember(state.edges) { Animatable(if (state.done) 1f else 0f) }
    LaunchedEffect(state.done) {
        if (state.done && solvedAnim.value < 1f) {
            solvedAnim.animateTo(1f, tween(600, easing = LinearEasing))
        }
    }
    val v = UntangleRules.V.toFloat()
    Canvas(
        Modifier
            .fillMaxSize()
            .semantics { untangleBoardSemantics(state, game) }
            .pointerInput(state.edges) { awaitEachGesture { dragNode(v, game, dragging) } }
            .pointerInput(state.edges) { awaitPointerEventScope { trackHover(v, game, hovering) } },
    ) {
        untangleBoardCanvas(v, state, solvedAnim, page, hit, dragging, hovering)
    }
}

/** The row inside a game card: the game's icon, title and blurb. */
@Composable
private fun gameCardContent(game: NodeGame, tokens: ThemeTokens) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description of its own, because the title text next to it already names
        // the game.
        Icon(
            imageVector = gameIcon(game),
            contentDescription = null,
            modifier = Modifier.size(38.dp),
            tint = game.node
        )
        Column(Modifier.padding(start = 12.dp)) {
            Text(
                game.title, fontWeight = FontWeight.Bold,
            )
            Text(
                game.blurb,
                color = tokens.textSecondary,
                fontSize = 13.6.sp, lineHeight = 18.sp,
            )
        }
    }
}

// A hub node with three spokes ending in nodes
private fun LucideBuilder.gameIconLink() {
    path("M20 20V6M20 20h14M20 20 9 31", stroke = 4.5f)
    circle(20f, 6f, 4.5f, true)
    circle(34f, 20f, 4.5f, true)
    circle(9f, 31f, 4.5f, true)
    // The hub circle is drawn last with a larger radius, so it covers the inner ends of the
    // spokes.
    circle(20f, 20f, 7f, true)
}

// Crossing edges with a node at each end
private fun LucideBuilder.gameIconUntangle() {
    path("M7 9 33 31M7 31 33 9M7 9v22", stroke = 3.5f)
    for ((x, y) in listOf(7f to 9f, 33f to 31f, 7f to 31f, 33f to 9f)) {
        circle(x, y, 5f, true)
    }
}

// A filled box on a 3x3 grid of dots
private fun LucideBuilder.gameIconDots() {
    // A translucent fill is drawn first, so the outlined box and grid dots from the next calls sit
    // on top of it.
    path("M6 6h14v14H6z", true, 0.25f, 0f)
    path("M6 6h14v14H6zM20 20h14", stroke = 3.5f)
    for (y in listOf(6f, 20f, 34f)) {
        for (x in listOf(6f, 20f, 34f)) {
            circle(x, y, 3.5f, true)
        }
    }
}

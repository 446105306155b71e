package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.crud.mediumWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.keys.shortcut

/** Column-span layout regions. */
private const val COLUMNS = 12
private val GAP = 12.dp

/**
 * The section layout for the form being rendered, or an empty one by default. [SectionPanel]
 * reads its shade index and open state from it and writes its toggles back.
 */
val LocalSectionLayout = compositionLocalOf { SectionLayout(emptyMap()) }

/** True while composing inside a [SectionPanel]'s body. */
internal val LocalSectionTitled = staticCompositionLocalOf { false }

/** Alpha of the primary colour in the panel fill, alternating by draw index. */
private val SHADES = listOf(0.03f, 0.07f)

/**
 * Lays [cells] out on a [COLUMNS]-column grid: each spans its own width, wrapping to a new line
 * when a line is full. At compact width every cell becomes full width and blank cells are dropped.
 */
@Composable
internal fun SpanGrid(cells: List<GridCell>, modifier: Modifier = Modifier) {
    val twoColumn = windowWidth() >= mediumWidth
    // Blank cells only hold a grid position, so they are kept only in two-column mode.
    val shown = if (twoColumn) cells else cells.filter { !it.blank }
    // The policy captures `shown` and `twoColumn`, so it must be rebuilt when either changes.
    val policy = remember(shown, twoColumn) {
        MeasurePolicy { measurables, constraints ->
            val unit = (constraints.maxWidth + GAP.roundToPx()) / COLUMNS.toFloat()
            // Out-of-range spans are clamped to 1..12; at compact width every cell takes the whole
            // line.
            val spans = shown.map { if (twoColumn) it.span.coerceIn(1, COLUMNS) else COLUMNS }
            // Measurables arrive in the order of `shown`, one Box per cell, so `spans[index]`
            // belongs to the same cell.
            val placeables = measurables.mapIndexed { index, measurable ->
                val width = ((spans[index] * unit - GAP.roundToPx()).toInt())
                    .coerceAtLeast(0)
                measurable.measure(Constraints(minWidth = width, maxWidth = width))
            }
            val x = IntArray(placeables.size)
            val lines = mutableListOf<IntRange>()
            var start = 0
            var used = 0
            placeables.indices.forEach { index ->
                if (used + spans[index] > COLUMNS && index > start) {
                    lines += start until index
                    start = index
                    used = 0
                }
                // The left edge sits on a column boundary; the gap is the space cut from each
                // cell's right side.
                x[index] = (used * unit).toInt()
                used += spans[index]
            }
            // Closes the last open line. With no cells there are no lines.
            if (start < placeables.size) lines += start until placeables.size
            val heights = lines.map { line -> line.maxOfOrNull { placeables[it].height } ?: 0 }
            // Gaps go only between lines, and an empty grid is 0 high rather than one gap
            // negative.
            val height = heights.sum() + GAP.roundToPx() * (lines.size - 1).coerceAtLeast(0)
            layout(constraints.maxWidth, height) {
                var y = 0
                lines.forEachIndexed { i, line ->
                    line.forEach { placeables[it].placeRelative(x[it], y) }
                    y += heights[i] + GAP.roundToPx()
                }
            }
        }
    }
    Layout(
        content = {
            shown.forEach { cell ->
                Box(contentAlignment = Alignment.TopStart) { cell.content() }
            }
        },
        modifier = modifier.fillMaxWidth(),
        measurePolicy = policy,
    )
}

/**
 * The 0-based draw index per panel path, in tree order. Nodes drawn inside another panel's body
 * get no index of their own; collection children are numbered after a node's other children.
 */
internal fun sectionOrder(root: NodeSpec): Map<String, Int> {
    val out = mutableMapOf<String, Int>()
    fun visit(node: NodeSpec, inPanel: Boolean) {
        // `out.size` is the count numbered so far, so indexes run 0, 1, 2 in visit order.
        if (!inPanel) out[node.path] = out.size
        // Children of an expanded node, or of an inline node inside a panel, share that panel.
        val childInPanel = node.presentation == Presentation.EXPANDED ||
            (inPanel && node.presentation == Presentation.INLINE)
        // Non-collection children go first, so collection panels are numbered after them.
        node.children.filterNot(NodeSpec::collection).forEach { visit(it, childInPanel) }
        // Collections always get their own panel.
        node.children.filter(NodeSpec::collection).forEach { visit(it, false) }
    }
    visit(root, inPanel = false)
    return out
}

/**
 * A titled, collapsible panel around child fields: a clickable header (title + chevron) over a
 * body shown only while open. The open flag lives in [LocalSectionLayout], falling back to the
 * node's `expanded`. [failed] forces the panel open. [title] overrides the node label as heading.
 */
@Composable
fun SectionPanel(
    node: NodeSpec,
    failed: Boolean,
    title: String? = null,
    content: @Composable () -> Unit,
) {
    val layout = LocalSectionLayout.current
    // An entry in the layout overrides the node's own `expanded`; with no entry the node decides.
    val open = layout.open[node.path] ?: node.expanded
    // Only opens the panel when `failed` turns true; it never closes it again when `failed`
    // clears.
    LaunchedEffect(failed) { if (failed) layout.open[node.path] = true }
    // A path with no draw index gets the first shade.
    val index = layout.order[node.path] ?: 0
    val primary = MaterialTheme.colorScheme.primary
    val heading = title ?: node.label
    // Captures the current `open`, so it is rebuilt whenever the flag flips.
    val toggle = remember(layout, node, open) { { layout.open[node.path] = !open } }
    // The fill is blended to an opaque colour, so a nested panel shows its own shade and not one
    // stacked on its parent's.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = MaterialTheme.shapes.small,
        color = primary.copy(alpha = SHADES[index % SHADES.size]).compositeOverPage(),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = toggle, role = Role.Button)
                    .semantics {
                        contentDescription = heading
                        stateDescription = if (open) "Expanded" else "Collapsed"
                    }.shortcut(toggle)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Collections never show the required marker, even when marked required.
                val title: AnnotatedString = if (!node.collection && node.required) {
                    requiredLabel(heading)
                } else {
                    buildAnnotatedString { append(heading) }
                }
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The chevron points down; turning it 180° points it up while open. The row
                // already carries the label for accessibility.
                Icon(
                    Chevron,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).rotate(if (open) 180f else 0f),
                )
            }
            // While closed, the body leaves composition, and state remembered inside it is lost.
            if (open) {
                Box(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
                    // Marks everything in the body as inside a titled panel.
                    CompositionLocalProvider(LocalSectionTitled provides true) { content() }
                }
            }
        }
    }
}

private val Chevron = stroked("chevron") {
    moveTo(6f, 9f)
    lineTo(12f, 15f)
    lineTo(18f, 9f)
}

/** [label] followed by a " *" marker in the error colour. */
@Composable
internal fun requiredLabel(label: String): AnnotatedString = buildAnnotatedString {
    append(label)
    withStyle(SpanStyle(color = MaterialTheme.colorScheme.error)) { append(" *") }
}

private val Plus = stroked("plus") {
    moveTo(5f, 12f)
    lineTo(19f, 12f)
    moveTo(12f, 5f)
    lineTo(12f, 19f)
}
private val Minus = stroked("minus") {
    moveTo(5f, 12f)
    lineTo(19f, 12f)
}

/** Expand/collapse all sections. Nothing is drawn below two panels. */
@Composable
fun ExpandAllToggle(panels: Int, allOpen: Boolean, onToggle: () -> Unit) {
    // With fewer than two panels the toggle has nothing useful to do.
    if (panels < 2) return
    // The label names the action the press performs.
    val action = if (allOpen) "Collapse all" else "Expand all"
    Tooltip(action) {
        IconButton(
            onClick = onToggle,
            modifier = Modifier.size(32.dp).semantics { contentDescription = action }.shortcut(onToggle),
        ) {
            Icon(if (allOpen) Minus else Plus, contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}

/** This colour blended over the page background into an opaque colour. */
@Composable
private fun Color.compositeOverPage(): Color {
    val page = MaterialTheme.colorScheme.background
    // Per channel: colour·a + page·(1−a). A 0.4 red at alpha 0.07 over a white page gives 0.4·0.07
    // + 0.93 = 0.958.
    val a = alpha
    return Color(
        red = red * a + page.red * (1 - a),
        green = green * a + page.green * (1 - a),
        blue = blue * a + page.blue * (1 - a),
        alpha = 1f,
    )
}

/** A 24dp icon drawn as a single round-capped, 2px black stroke. */
private fun stroked(name: String, block: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathBuilder = block,
        ).build()

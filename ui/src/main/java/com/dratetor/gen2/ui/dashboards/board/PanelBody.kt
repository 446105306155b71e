/*
 * Draws one dashboard panel's figures, picking a body by the kind of PanelData it is given: stat,
 * table and gauge bodies scroll on their own unless the board stacks panels, while chart and pie
 * bodies get a fixed height when stacked. The pure helpers statText, pieShares, chartScale and
 * pointAt turn the data into signed text, slice shares, a chart axis and a key index. ChartBody
 * draws on a Canvas and writes each key's horizontal centre into a remembered array while drawing.
 * That array and a selected-key state are handed to trackChartPointer, so pointer lookups depend
 * on a draw having happened first. The selected key then gets a marker line and a caption of its
 * values.
 */
package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** The height a chart or pie keeps when the board stacks its panels. */
val STACKED_CHART: Dp = 240.dp

/** One panel's figures, drawn by kind. */
@Composable
fun PanelBody(data: PanelData, stacked: Boolean, modifier: Modifier) {
    // Stacked panels sit in the board's scrolling column, so only side-by-side ones scroll.
    val scrolling = if (stacked) modifier else modifier.verticalScroll(rememberScrollState())
    // Chart and pie bodies don't scroll; stacked, they get STACKED_CHART as a fixed height,
    // because their canvases fill whatever height they are given.
    when (data) {
        is StatData -> StatBody(data, scrolling)
        is TableData -> TableBody(data, scrolling)
        is GaugeData -> GaugeBody(data, scrolling)
        is ChartData -> ChartBody(data, if (stacked) modifier.height(STACKED_CHART) else modifier)
        is PieData -> PieBody(data, if (stacked) modifier.height(STACKED_CHART) else modifier)
    }
}

/** A stat figure: signed ones carry a plus when above nought and turn red below it. */
internal fun statText(item: StatItem): String {
    // A null value still goes through format, and only a positive signed value gains a plus: 3.5
    // gives "+" before its formatted text, while 0, null and negatives are left as format returns
    // them.
    val text = format(item.value, item.look)
    return if (item.signed && item.value != null && item.value > 0) "+$text" else text
}

/**
 * One cell lays out a stat's name over its figure, and both layouts below reuse it.
 */
@Composable
private fun StatBody(data: StatData, modifier: Modifier) {
    val cell: @Composable (StatItem) -> Unit = { item ->
        Column(Modifier.padding(end = 24.dp, bottom = 8.dp)) {
            Text(item.name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A null value counts as 0 here, so it is never shown in the below-nought colour.
            Text(
                statText(item),
                style = MaterialTheme.typography.headlineSmall,
                color = if (item.signed && (item.value ?: 0.0) < 0) Palette.BELOW_NOUGHT else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
    // A horizontal stat panel wraps its cells across as many rows as needed; otherwise each stat
    // takes its own line.
    if (data.horizontal) FlowRow(modifier) { data.items.forEach { cell(it) } }
    else Column(modifier) { data.items.forEach { cell(it) } }
}

@Composable
private fun TableBody(data: TableData, modifier: Modifier) {
    // A gauge column draws each figure as a bar against the column's largest.
    val largest = data.columns.indices.map { i -> data.rows.maxOfOrNull { (it.getOrNull(i) as? Double)?.let(::abs) ?: 0.0 } ?: 0.0 }
    // largest holds, per column, the biggest absolute Double among the rows. Non-Double or missing
    // cells count as 0, and an empty table gives 0. For example, a column holding 5.0, -8.0 and
    // "x" gives 8.0.
    Column(modifier) {
        // Header cells of formatted columns align to the end, matching the numeric cells below,
        // which sit at CenterEnd.
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            data.columns.forEach { c ->
                Text(
                    c.name, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
                    textAlign = if (c.look != null) TextAlign.End else TextAlign.Start,
                )
            }
        }
        HorizontalDivider()
        data.rows.forEach { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // A row shorter than the column list yields null cells rather than failing.
                data.columns.forEachIndexed { i, c ->
                    val cell = row.getOrNull(i)
                    val look = c.look
                    // Columns without a look show the cell's plain text, or nothing for null.
                    if (look == null) Text(cell?.toString().orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    else Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        val value = cell as? Double
                        val gauge = c.gauge
                        // The bar needs a gauge colour, a Double cell and a positive column
                        // largest, which also rules out division by zero. A cell of -4.0 against a
                        // largest of 8.0 fills half the width, drawn before and so behind the
                        // text.
                        if (gauge != null && value != null && largest[i] > 0) {
                            Box(Modifier.fillMaxWidth((abs(value) / largest[i]).toFloat()).height(16.dp).background(gauge.copy(alpha = 0.3f)))
                        }
                        Text(format(value, look), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun GaugeBody(data: GaugeData, modifier: Modifier) {
    // Gauge bars are scaled by absolute value against the largest item; with no items it is 0.
    val largest = data.items.maxOfOrNull { abs(it.second) } ?: 0.0
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text(data.nameColumn, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            Text(data.valueColumn, style = MaterialTheme.typography.labelMedium)
        }
        data.items.forEach { (name, value) ->
            Column(Modifier.semantics { contentDescription = "$name ${format(value, data.look)}" }) {
                Row(Modifier.fillMaxWidth()) {
                    Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Text(format(value, data.look), style = MaterialTheme.typography.bodySmall)
                }
                // The pale track always spans the full width; the solid bar inside it covers only
                // the item's share.
                Box(Modifier.fillMaxWidth().height(6.dp).background(data.color.copy(alpha = 0.15f))) {
                    // Values 2 and -4 give a largest of 4 and shares of 0.5 and 1.0; if every
                    // value is 0, no bar is drawn.
                    val share = if (largest > 0) (abs(value) / largest).toFloat() else 0f
                    Box(Modifier.fillMaxWidth(share).fillMaxHeight().background(data.color))
                }
            }
        }
    }
}

/** Each slice's share of the whole, in order; slices at or below nought take none. */
internal fun pieShares(data: PieData): List<Float> {
    // Negative slices are clamped to 0 before summing: values 3, 1 and -2 total 4 and give shares
    // 0.75, 0.25 and 0. If nothing is positive, every share is 0.
    val total = data.slices.sumOf { maxOf(it.value, 0.0) }
    return data.slices.map { if (total > 0) (maxOf(it.value, 0.0) / total).toFloat() else 0f }
}

@Composable
private fun PieBody(data: PieData, modifier: Modifier) {
    val shares = pieShares(data)
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.weight(1f).fillMaxHeight().padding(8.dp)) {
            // The pie fits the largest square that the canvas allows, centred in it.
            val side = minOf(size.width, size.height)
            val width = side * 0.22f
            // A donut ring is stroked centred on its arc, so the arc is inset by half the stroke
            // to keep the ring inside the square. A side of 200 gives a stroke of 44, an inset of
            // 22 and an arc square of 156.
            val inset = if (data.donut) width / 2 else 0f
            val topLeft = Offset((size.width - side) / 2 + inset, (size.height - side) / 2 + inset)
            val arcSize = Size(side - 2 * inset, side - 2 * inset)
            // A segmented pie leaves a small gap after each slice.
            val gap = if (data.segmented && shares.count { it > 0 } > 1) 2f else 0f
            // -90 degrees is straight up, so the first slice starts at the top and later slices
            // follow clockwise.
            var start = -90f
            shares.forEachIndexed { i, share ->
                val sweep = share * 360f
                // Each slice is drawn the gap short but never under 0.5 degrees, so a tiny slice
                // stays visible. A share of 0.25 sweeps 90 degrees and is drawn as 88.
                if (sweep > 0) drawArc(
                    data.slices[i].color, start, (sweep - gap).coerceAtLeast(0.5f), useCenter = !data.donut,
                    topLeft = topLeft, size = arcSize, style = if (data.donut) Stroke(width) else androidx.compose.ui.graphics.drawscope.Fill,
                )
                // start advances by the full sweep, so the gaps never shift later slices.
                start += sweep
            }
        }
        Column(Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Legend percentages are rounded shares, so 0.333 shows as 33% and the shown figures
            // may not add up to 100.
            data.slices.forEachIndexed { i, slice ->
                Legend(slice.color, "${slice.name}  ${format(slice.value, data.look)} (${Math.round(shares[i] * 100)}%)")
            }
        }
    }
}

@Composable
private fun Legend(color: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(color))
        Text(text, Modifier.padding(start = 6.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The point nearest [x] among the [placed] centres of the chart's keys, or null when the chart has
 * no points or [x] lies more than half a slot beyond the first or last.
 */
fun pointAt(x: Float, placed: FloatArray, data: ChartData): Int? {
    // Only indices present in both the centres and the keys are considered.
    val count = minOf(placed.size, data.keys.size)
    if (count == 0) return null
    // Half a slot is taken from the first two centres. With a single point it is a quarter of the
    // largest float, so any x lies within range while the sums stay finite.
    val half = if (count > 1) abs(placed[1] - placed[0]) / 2 else Float.MAX_VALUE / 4
    // With centres at 50, 150 and 250, half is 50; an x of 310 lies past 300 and gives null, while
    // 20 still matches key 0.
    if (x < placed[0] - half || x > placed[count - 1] + half) return null
    var best = 0
    // The strict comparison keeps the earlier key when x is exactly between two centres.
    for (i in 1 until count) if (abs(placed[i] - x) < abs(placed[best] - x)) best = i
    return best
}

/** The axis a chart is drawn against: stacked bars are summed per key, above and below nought. */
internal fun chartScale(data: ChartData): Scale {
    // Bar series and the other series feed the axis in different ways; non-bar values go in as
    // they are.
    val bars = data.series.filter { it.mark == Mark.BARS }
    val others = data.series.filter { it.mark != Mark.BARS }.flatMap { it.values }
    // When stacked, each key contributes the sum of its positive bars and the sum of its negative
    // ones. Bars of 3, -2 and 4 at one key give 7 and -2, and missing values are skipped.
    val barValues = if (data.stacked) data.keys.indices.flatMap { i ->
        val at = bars.mapNotNull { it.values.getOrNull(i) }
        listOf(at.filter { it > 0 }.sum(), at.filter { it < 0 }.sum())
    } else bars.flatMap { it.values }
    return Scale.of(barValues + others)
}

@Composable
private fun ChartBody(data: ChartData, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    // These are keyed on data, so new data resets the selection, the scale and the centres array.
    val selected = remember(data) { mutableStateOf<Int?>(null) }
    val scale = remember(data) { chartScale(data) }
    // Sized to the key count and filled during drawing; until the first draw it holds zeros.
    val placed = remember(data) { FloatArray(data.keys.size) }
    val axis = MaterialTheme.colorScheme.outlineVariant
    val label = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
    Column(modifier) {
        Canvas(
            Modifier.fillMaxWidth().weight(1f)
                .semantics { contentDescription = "Chart of ${data.series.joinToString { it.name }} by ${data.xName}" }
                .pointerInput(data) { awaitPointerEventScope { trackChartPointer(placed, data, selected) } },
        ) {
            // The left margin holds the tick labels and the bottom margin holds the key labels.
            val left = 44.dp.toPx()
            val bottom = 18.dp.toPx()
            val plotW = size.width - left
            val plotH = size.height - bottom
            // A flat scale would divide by zero, so a span of 1 is used instead.
            val span = (scale.max - scale.min).takeIf { it > 0 } ?: 1.0
            // yOf maps scale.min to the plot's bottom and scale.max to its top. With min 0, max
            // 100 and plotH 200, a value of 25 lands at y 150.
            fun yOf(v: Double) = (plotH - (v - scale.min) / span * plotH).toFloat()
            scale.ticks.forEach { t ->
                val y = yOf(t)
                drawLine(axis, Offset(left, y), Offset(size.width, y), 1f)
                val text = measurer.measure(short(t, data.look), label)
                // Each tick label is right-aligned 4px left of the plot and centred on its grid
                // line.
                drawText(text, topLeft = Offset(left - text.size.width - 4f, y - text.size.height / 2))
            }
            val n = data.keys.size
            // Ticks are drawn even with no keys, but nothing else is, and placed stays empty.
            if (n == 0) return@Canvas
            val slot = plotW / n
            // With plotW 400 and four keys, each slot is 100, so the centres sit at left plus 50,
            // 150, 250 and 350.
            for (i in 0 until n) placed[i] = left + slot * (i + 0.5f)
            // Only as many key labels as fit side by side are written.
            val every = maxOf(1, (n * 60.dp.toPx() / plotW).toInt() + 1)
            // With 20 keys, 60dp at 150px and plotW 1000, the step is 20*150/1000 + 1 = 4, so
            // every fourth label is drawn.
            for (i in 0 until n step every) {
                val text = measurer.measure(data.labels.getOrElse(i) { "" }, label)
                drawText(text, topLeft = Offset(placed[i] - text.size.width / 2, plotH + 2f))
            }
            val zero = yOf(0.0)
            val bars = data.series.filter { it.mark == Mark.BARS }
            // Bars fill 70% of a slot; side-by-side bars split that width between the bar series.
            val barW = slot * 0.7f / if (data.stacked) 1 else maxOf(1, bars.size)
            // up and down hold each key's stacked top above and below zero, both starting at the
            // zero line.
            val up = FloatArray(n) { zero }
            val down = FloatArray(n) { zero }
            bars.forEachIndexed { b, s ->
                for (i in 0 until n) {
                    val v = s.values.getOrNull(i) ?: continue
                    // Side-by-side bars start 0.35 slot left of the centre, so each group fills
                    // the middle 70% of its slot.
                    val x = if (data.stacked) placed[i] - barW / 2 else placed[i] - slot * 0.35f + barW * b
                    if (data.stacked) {
                        val base = if (v >= 0) up[i] else down[i]
                        // zero - yOf(v) is the bar's height in pixels. With zero at 200 and 1px
                        // per unit, bars of 30 and 20 stack from 200 to 170 and then from 170 to
                        // 150.
                        val top = base - (zero - yOf(v))
                        drawRect(s.color, Offset(x, minOf(base, top)), Size(barW, abs(base - top)))
                        if (v >= 0) up[i] = top else down[i] = top
                    } else {
                        val y = yOf(v)
                        drawRect(s.color, Offset(x, minOf(y, zero)), Size(barW, abs(zero - y)))
                    }
                }
            }
            // Line-style series are drawn after the bars, so they lie on top.
            data.series.filter { it.mark != Mark.BARS }.forEach { s ->
                val path = Path()
                val fill = Path()
                var open = false
                var first = -1
                var last = -1
                for (i in 0 until n) {
                    // A missing value breaks the line.
                    val v = s.values.getOrNull(i)
                    // A gap closes the current fill run down to the baseline under its last point.
                    if (v == null) { if (open) { fill.lineTo(placed[last], zero); fill.close() }; open = false; continue }
                    if (open) path.lineTo(placed[i], yOf(v)) else path.moveTo(placed[i], yOf(v))
                    // Each run's fill starts at the baseline under its first point, so every run
                    // becomes its own closed shape.
                    if (open) fill.lineTo(placed[i], yOf(v)) else { fill.moveTo(placed[i], zero); fill.lineTo(placed[i], yOf(v)) }
                    open = true
                    if (first < 0) first = i
                    last = i
                    // Point dots are drawn before the stroke, so the line passes over them.
                    if (s.points) drawCircle(s.color, 3.dp.toPx(), Offset(placed[i], yOf(v)))
                }
                // Only AREA series are filled; a run still open at the last key is closed here.
                if (s.mark == Mark.AREA && first >= 0) {
                    if (open) { fill.lineTo(placed[last], zero); fill.close() }
                    drawPath(fill, s.color.copy(alpha = 0.25f))
                }
                // DASHED series alternate 8px of line with 6px of space.
                val dash = if (s.mark == Mark.DASHED) PathEffect.dashPathEffect(floatArrayOf(8f, 6f)) else null
                drawPath(path, s.color, style = Stroke(2.dp.toPx(), pathEffect = dash))
            }
            // The guard skips a selection index that lies beyond the current keys.
            selected.value?.takeIf { it < n }?.let { i ->
                drawLine(axis, Offset(placed[i], 0f), Offset(placed[i], plotH), 2f)
            }
        }
        // The caption shows the selected key's label and every series' value at that key, with a
        // missing value passed to format as null.
        selected.value?.takeIf { it < data.keys.size }?.let { i ->
            Text(
                data.labels.getOrElse(i) { "" } + ": " + data.series.joinToString { "${it.name} ${format(it.values.getOrNull(i), data.look)}" },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The legend wraps onto more rows when the series names don't fit on one.
        if (data.legend) FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            data.series.forEach { Legend(it.color, it.name) }
        }
    }
}

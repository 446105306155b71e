package com.dratetor.gen2.ui.flow

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.data.GraphQLClient
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.koin.compose.koinInject

/** Width under which a route column cannot carry its caption lines — the strip goes compact. */
private val COMPACT_COLUMN = 96.dp
/** Distance from the top of the map to the first row of stations. */
private val TOP = 18.dp

/**
 * The flow map for one station: every station of the flow placed on a grid, the tracks between
 * them, and a glyph per station for its state. Stations that can be opened are doors to their
 * open instances — straight in for one, a menu to choose from for many.
 *
 * The map fits the space it's given: columns take their share of the width, and when a column is
 * too narrow the captions fall away and a single line under the map describes the focused station.
 */
@Composable
fun FlowStrip(
    of: FlowStationOf,
    row: JsonObject?,
    /** The screen above this one and the instance that led here; seeds the previous station's
     * read while no row of this screen is loaded. */
    fromScreen: String?,
    fromId: String?,
    /** A reading is still in flight; the walk is not started while this is true. */
    waiting: Boolean,
    /** Changes when an instance this screen shows changes, so the walk re-reads. */
    reloadToken: Int,
    /** Whether a station's screen is offered; the current station always is. */
    offered: (String) -> Boolean,
    /** Opens an instance on a screen; null makes no station openable. */
    show: ((screen: String, id: String) -> Unit)?,
) {
    val flow = of.flow
    val graphql: GraphQLClient = koinInject()
    val sessionStore: SessionStore = koinInject()
    val session by sessionStore.session.collectAsStateWithLifecycle()
    val tenantCode = session?.tenantCode
    val client = remember(graphql, flow.limit, tenantCode) { GraphQLFlowReader(graphql, flow.limit, tenantCode) }
    // The current station is always offered, whatever the graph says.
    val offeredOk: (String) -> Boolean = remember(of, offered) { { s -> s == of.station || offered(s) } }

    // The instance that led here seeds the previous station's read, but only while this screen
    // has no row of its own and the caller really came from that previous station.
    val here = allStations(flow).firstOrNull { it.screen == of.station }
    val before = here?.let { stationBefore(flow, it) }
    // Any mismatch leaves the seed null. That happens when a row is already loaded, when there was
    // no caller screen, or when the caller was not the station just before this one.
    val seededHead = if (row == null && fromScreen != null && before != null && fromScreen == before.screen) fromId else null
    // Every station's read; null until the first walk completes.
    var reads by remember { mutableStateOf<Map<String, StationRead>?>(null) }
    LaunchedEffect(flow, of.station, row, seededHead, reloadToken, waiting, client, offeredOk) {
        // While waiting, the previous reads stay on screen. The effect runs again when waiting
        // turns false, because waiting is one of its keys.
        if (waiting) return@LaunchedEffect
        reads = walk(flow, of.station, row, seededHead, offeredOk, client)
    }
    val views = allStations(flow).map { judge(flow, it, reads?.get(it.screen)) }
    // Throws if a screen is not among allStations(flow). Every placed station and every track end
    // must therefore be one of them.
    val at = remember(views) { { screen: String -> views.first { it.station.screen == screen } } }

    /** An open station menu: the instances to choose from (null while loading) and how many more there are. */
    class Menu(val station: FlowStation, val rows: List<JsonObject>?, val more: Int)

    // Which station's menu is open.
    var pick by remember { mutableStateOf<Menu?>(null) }
    // Menu loads run in the composition's scope and are cancelled when the strip leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Opening a station: one open instance is shown straight away, several are offered in its menu.
    val choose = remember(show, scope, client) {
        { s: FlowStation ->
            val read = reads?.get(s.screen)
            // Until the first walk completes, or for a station with no read, a tap opens nothing
            // and shows no menu.
            if (show != null && read != null) {
                scope.launch {
                    // The menu opens at once with a loading line, so the tap gets a response
                    // before client.open returns.
                    val loading = Menu(s, null, 0)
                    pick = loading
                    val (rows, more) = client.open(s, read)
                    // A menu dismissed or replaced while loading is not reopened.
                    if (pick !== loading) return@launch
                    // Only one row with no more behind it goes straight in. One row with more
                    // still opens the menu, so the remainder is announced.
                    if (rows.size == 1 && more == 0) {
                        pick = null
                        show(s.screen, idOf(rows.single()))
                    } else {
                        pick = Menu(s, rows, more)
                    }
                }
            }
            // Gives the lambda a Unit result whichever branch ran, so it fits where a
            // (FlowStation) -> Unit handler is expected.
            Unit
        }
    }

    // The track's colour comes from the flow's palette entry, light or dark by the background.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Each palette entry is a pair: the first colour for light backgrounds, the second for dark. A
    // flow colour with no entry falls back to the theme's primary.
    val trackColour = FLOW_COLOURS[flow.colour]?.let { Color(if (dark) it.second else it.first) }
        ?: MaterialTheme.colorScheme.primary
    val grey = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    val background = MaterialTheme.colorScheme.background
    // Skipped routes are faint but visible: the tint follows the background's polarity.
    val faint = if (dark) Color.White.copy(alpha = 0.28f) else Color.Black.copy(alpha = 0.22f)
    val error = MaterialTheme.colorScheme.error
    // One spoken line for the whole strip; empty until the reads have arrived.
    val desc = if (reads == null) "" else describe(flow, views)
    // The station the compact caption line answers to; null = the current station.
    var focus by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp).semantics { contentDescription = desc },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val layout = remember(flow) { place(flow) }
            // For example, 480dp over 4 columns gives a 120dp cell, which is above COMPACT_COLUMN,
            // so captions are shown.
            val cell = maxWidth / layout.columns
            val compact = cell < COMPACT_COLUMN
            val pitch = if (compact) 34.dp else 60.dp
            // For 3 rows: 18 + 60×2 + 46 = 184dp in full form, and 18 + 34×2 + 16 = 102dp in
            // compact form. The tail leaves room for the captions, or only for the glyphs.
            val height = TOP + pitch * (layout.rows - 1) + if (compact) 16.dp else 46.dp
            // Centre of column c. With a 120dp cell, column 2 sits at 300dp.
            val colAt = remember(cell) { { c: Int -> cell * (c + 0.5f) } }
            val rowAt = remember(pitch) { { r: Int -> TOP + pitch * r } }
            // Throws if a track names a screen that place() did not position.
            val byScreen = remember(layout) { { screen: String -> layout.placed.first { it.station.screen == screen } } }
            // The current station always counts as lit, whatever its state.
            val lit = remember {
                { v: StationView ->
                    v.here || v.state in setOf(StationState.OPEN, StationState.PART, StationState.DONE, StationState.STOPPED)
                }
            }

            Canvas(Modifier.fillMaxWidth().height(height)) {
                // Routes first, glyphs over them.
                layout.tracks.forEach { (from, to) ->
                    val pf = byScreen(from)
                    val pt = byScreen(to)
                    val vf = at(from)
                    val vt = at(to)
                    val p0 = Offset(colAt(pf.column).toPx(), rowAt(pf.row).toPx())
                    val p1 = Offset(colAt(pt.column).toPx(), rowAt(pt.row).toPx())
                    val path = Path().apply {
                        moveTo(p0.x, p0.y)
                        // Stations in the same row share a y, so the track is a straight line.
                        // Only a change of row needs the curve.
                        if (p0.y == p1.y) {
                            lineTo(p1.x, p1.y)
                        } else {
                            // The handles pull horizontally so the track leaves and enters each station from the side.
                            val reach = cell.toPx() * 0.55f
                            // Each handle reaches 0.55 of a cell sideways. With a 120dp cell, that
                            // is 66dp out from each station.
                            cubicTo(p0.x + reach, p0.y, p1.x - reach, p1.y, p1.x, p1.y)
                        }
                    }
                    val dropped = vf.state == StationState.SKIPPED || vt.state == StationState.SKIPPED
                    val hidden = vf.state == StationState.HIDDEN || vt.state == StationState.HIDDEN
                    // A skipped end wins over a hidden one. Otherwise the track is lit by the
                    // state of the station it leads to, not the one it leaves.
                    val stroke = when {
                        dropped -> faint
                        hidden -> grey
                        lit(vt) -> trackColour
                        else -> grey
                    }
                    val width = if (hidden || dropped) 3.dp else 5.dp
                    // A dash of 4dp, then a gap of 4dp.
                    val effect = if (dropped) PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())) else null
                    drawPath(path, stroke, style = Stroke(width.toPx(), pathEffect = effect))
                }
                layout.placed.forEach { pl ->
                    val v = at(pl.station.screen)
                    val c = Offset(colAt(pl.column).toPx(), rowAt(pl.row).toPx())
                    // The current station is ringed in the track's colour.
                    if (v.here) {
                        // The background disc hides the track under the ring before the ring is
                        // stroked.
                        drawCircle(background, radius = 12.5.dp.toPx(), center = c)
                        drawCircle(trackColour, radius = 12.5.dp.toPx(), center = c, style = Stroke(2.5.dp.toPx()))
                    }
                    glyph(v.state, c, trackColour, grey, background, faint, error)
                }
            }
            layout.placed.forEach { pl ->
                val v = at(pl.station.screen)
                // Without a show callback, no station is treated as openable, whatever its view
                // says.
                val openable = v.openable && show != null
                val muted = v.state == StationState.HIDDEN || v.state == StationState.SKIPPED
                // A hidden station is spoken as "not shown" instead of its caption.
                val spoken = pl.station.label + ", " + (if (v.state == StationState.HIDDEN) "not shown" else v.sub)
                // In the compact form the first tap focuses the station for the caption line;
                // otherwise an openable station opens.
                val act = remember(compact, pl, openable, choose) {
                    {
                        // In compact mode, the first tap on a station only moves the caption line
                        // to it. A second tap on the already focused station opens it, if it is
                        // openable.
                        if (compact && focus != pl.station.screen) {
                            focus = pl.station.screen
                        } else if (openable) {
                            choose(pl.station)
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .offset(x = colAt(pl.column) - cell / 2, y = rowAt(pl.row) - 16.dp)
                        .width(cell)
                        .height(if (compact) 32.dp else 64.dp)
                        .then(
                            if (!openable && !compact) {
                                // Not a door, but still says what it is.
                                Modifier.semantics { contentDescription = spoken }
                            } else {
                                Modifier
                                    .semantics {
                                        role = Role.Button
                                        contentDescription = if (openable) "$spoken. Open" else spoken
                                    }
                                    .clickable(onClick = act)
                            },
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (!compact) {
                        // Name first, caption under it.
                        Column(modifier = Modifier.fillMaxWidth().padding(top = 26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            StationText(
                                pl.station.label, cell, 13,
                                if (v.here) FontWeight.Bold else FontWeight.Medium,
                                if (muted) grey else MaterialTheme.colorScheme.onSurface,
                            )
                            StationText(
                                v.sub, cell, 12, FontWeight.Normal,
                                if (muted) grey else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    val menu = pick
                    if (menu != null && menu.station.screen == pl.station.screen) {
                        AppMenu(expanded = true, onDismissRequest = { pick = null }) {
                            val rows = menu.rows
                            if (rows == null) {
                                DropdownMenuItem(text = { Text("Loading…") }, onClick = {})
                            } else if (rows.isEmpty()) {
                                // Nothing open to choose: one line instead of an empty menu.
                                DropdownMenuItem(text = { Text("Nothing open") }, onClick = {})
                            }
                            // While rows is null this adds nothing, so only the loading line
                            // appears.
                            rows.orEmpty().forEach { obj ->
                                val rowState = rowState(menu.station, obj)
                                val stateText = menu.station.status?.labels?.get((obj["status"] as? JsonPrimitive)?.content ?: "")
                                DropdownMenuItem(
                                    text = {
                                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                            Text(rowLabel(obj, menu.station.displayFields))
                                            Text(
                                                stateText ?: "",
                                                color = if (rowState == StationState.STOPPED) error else MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                        }
                                    },
                                    onClick = {
                                        pick = null
                                        show?.invoke(menu.station.screen, idOf(obj))
                                    },
                                )
                            }
                            // The count of instances beyond those listed; the line is
                            // informational and does nothing when tapped.
                            if (menu.more > 0) {
                                DropdownMenuItem(text = { Text("and ${menu.more} more") }, onClick = {})
                            }
                        }
                    }
                }
            }
        }
        // Compact: one line under the map, answering to the tapped station — the current
        // station when nothing is tapped yet.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Must reach the same verdict as the map above, which tests cell < COMPACT_COLUMN. For
            // example, 360dp over 4 columns gives 90dp, so the strip is compact. At 3 columns it
            // gives 120dp, so it is not.
            val compact = maxWidth / place(flow).columns < COMPACT_COLUMN
            if (compact) {
                // With nothing tapped yet, the line describes the current station.
                val shown = at(focus ?: of.station)
                val openable = shown.openable && show != null
                Row(
                    modifier = Modifier.heightIn(min = 30.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        shown.station.label,
                        fontWeight = if (shown.here) FontWeight.Bold else FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        if (shown.state == StationState.HIDDEN) "" else shown.sub,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (openable) {
                        TextButton(onClick = { choose(shown.station) }) { Text("Open") }
                    }
                }
            }
        }
    }
}

/** A station's caption line: one line, centred, ellipsed, a little narrower than its column. */
@Composable
private fun StationText(text: String, cell: Dp, size: Int, weight: FontWeight, color: Color) {
    // Being 12dp narrower than the column leaves a 6dp gap on each side, so neighbouring captions
    // never touch.
    Text(
        text,
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        lineHeight = (size + 4).sp,
        modifier = Modifier.width(cell - 12.dp),
    )
}

private fun DrawScope.glyph(
    state: StationState,
    c: Offset,
    trackColour: Color,
    grey: Color,
    background: Color,
    faint: Color,
    error: Color,
) {
    // Turns a dp value written as a float into pixels at the current density.
    val px = { dp: Float -> dp.dp.toPx() }
    when (state) {
        // Small grey notch on the track.
        StationState.HIDDEN -> drawCircle(grey, radius = px(4f), center = c)
        // Skipped: a faint dashed ring cut out of the line.
        StationState.SKIPPED -> {
            // The hollow glyphs below first paint a background disc, so the track does not show
            // through their centre.
            drawCircle(background, radius = px(6f), center = c)
            drawCircle(faint, radius = px(6f), center = c, style = Stroke(px(2f), pathEffect = PathEffect.dashPathEffect(floatArrayOf(px(3f), px(2f)))))
        }
        // Not reached yet: hollow neutral grey.
        StationState.NOT_YET -> {
            drawCircle(background, radius = px(7f), center = c)
            drawCircle(grey, radius = px(7f), center = c, style = Stroke(px(3f)))
        }
        // Open: the route colour as an outline, no fill.
        StationState.OPEN -> {
            drawCircle(background, radius = px(7f), center = c)
            drawCircle(trackColour, radius = px(7f), center = c, style = Stroke(px(3f)))
        }
        // Part done: the outline with its left half filled.
        StationState.PART -> {
            drawCircle(background, radius = px(7f), center = c)
            drawCircle(trackColour, radius = px(7f), center = c, style = Stroke(px(3f)))
            // In Compose, 90° points down and sweeps run clockwise. A sweep from 90° through 180°
            // to 270° fills the left half. Rect(c, r).size is a 2r square that matches the
            // outline.
            drawArc(
                trackColour,
                startAngle = 90f, sweepAngle = 180f, useCenter = true,
                topLeft = Offset(c.x - px(7f), c.y - px(7f)),
                size = Rect(c, px(7f)).size,
            )
        }
        StationState.DONE -> drawCircle(trackColour, radius = px(8f), center = c)
        // Stopped: a cross in the error colour.
        StationState.STOPPED -> {
            drawCircle(background, radius = px(8f), center = c)
            val d = px(6f)
            drawLine(error, Offset(c.x - d, c.y - d), Offset(c.x + d, c.y + d), px(3f), StrokeCap.Round)
            drawLine(error, Offset(c.x + d, c.y - d), Offset(c.x - d, c.y + d), px(3f), StrokeCap.Round)
        }
    }
}

/*
 * Loads one screen's board panels through a GraphQL query for the days of a range, and draws them
 * as cards in a grid. BoardView's effect turns the range into a pair of days and a millisecond
 * window. It then shows any answer cached for the session owner and those days, or else the
 * screen's last layout as spinning placeholders, before running the query and storing and showing
 * the result. Its state picks what renders: an error, one spinner, or Grid, which lays panels in
 * rows keyed by their grid row or stacks them in reading order when narrow. Panel draws each card
 * and trims chart data to the shared window before handing it to PanelBody.
 */
package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.dashboards.GrafanaRange
import com.dratetor.gen2.ui.dashboards.fromLocalInput
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.koin.compose.koinInject

/**
 * Shows one screen's board: loads its panels for the range, shows the last stored answer or layout
 * meanwhile, and lays the panels out on a 24-column grid, or stacks them below [STACK_BELOW].
 */
@Composable
fun BoardView(
    screen: String,
    range: GrafanaRange,
    generation: Int,
    modifier: Modifier = Modifier,
    ranged: Boolean = true,
) {
    val graphql: GraphQLClient = koinInject()
    val sessionStore: SessionStore = koinInject()
    val session by sessionStore.session.collectAsState(initial = null)
    // The owner is null while there is no session. It keys the cached answers, and as an effect
    // key a change of session reloads the board.
    val owner = session?.let { "${it.pid}/${it.tenantCode}" }

    // Keyed by screen only, so a new screen starts from an empty Loading state, while a new range
    // keeps the old board on view until the effect replaces it.
    var state by remember(screen) { mutableStateOf<BoardState>(BoardState.Loading(emptyList())) }
    // The millisecond window that chart data is trimmed to, or null when the board is not ranged.
    var shown by remember { mutableStateOf<Pair<Long, Long>?>(null) }

    // A change in any key cancels the running load and starts again, so bumping generation reloads
    // with otherwise unchanged inputs.
    LaunchedEffect(screen, range, generation, owner) {
        val started = nowMillis()
        val days = rangeDays(range, started)
        // A range that gives no days ends the load here, with no query, no cache lookup and no
        // timing line.
        if (days == null) {
            state = BoardState.Failed("The time range is not one this board understands.")
            return@LaunchedEffect
        }
        val (from, to) = days
        shown = if (ranged) {
            // If either day fails to parse, lower falls back to 0, and upper becomes
            // Long.MAX_VALUE - 60_000 + 59_999 = Long.MAX_VALUE - 1, so the addition cannot
            // overflow.
            val lower = fromLocalInput("${from}T00:00") ?: 0L
            // Adding 59,999 ms to the start of 23:59 makes the window reach the last millisecond
            // of the final day.
            val upper = (fromLocalInput("${to}T23:59") ?: (Long.MAX_VALUE - 60_000L)) + 59_999L
            lower to upper
        } else null

        // The key fixes screen and both days, so a cached answer is reused only for the same
        // screen and days; the owner is passed separately.
        val key = "$screen|$from|$to"
        val cached = BoardAnswers.get(owner, key)
        // A cached answer is shown at once, marked stale, while the fresh query still runs.
        state = if (cached != null) {
            BoardState.Ready(cached, stale = true)
        } else {
            // Until the answer arrives, the last layout stored for this screen is drawn as placeholders.
            BoardState.Loading(BoardAnswers.layout(owner, screen).orEmpty())
        }

        val variables = buildJsonObject {
            put("screen", screen)
            put("from", from)
            put("to", to)
        }
        // runCatching also catches cancellation, so it is rethrown here. Otherwise a load
        // cancelled by new inputs would be shown as a failure.
        val result = runCatching { boardPanels(graphql.execute(INSIGHTS, variables)) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        result.onSuccess {
            // The answer is stored before it is shown, so the next visit can draw it, or its
            // layout, while loading.
            BoardAnswers.put(owner, screen, key, it)
            state = BoardState.Ready(it)
        }
        // A failure replaces the board only when nothing is shown yet; a stale cached answer stays
        // on screen if the refresh fails.
        result.onFailure { if (state !is BoardState.Ready) state = BoardState.Failed(it.message ?: "The board could not be read.") }
        // Waits for the next frame so the logged time includes drawing the answer.
        withFrameNanos { }
        // The time runs from the start of the effect, so it also covers a failed query or a drawn
        // cached answer.
        println("Insights ${screen}: drawn in ${nowMillis() - started} ms")
    }

    when (val current = state) {
        is BoardState.Failed -> {
            ShownError(current.message)
            // The minimum height keeps the message area from collapsing to the text line.
            Box(modifier.then(Modifier.heightIn(min = 96.dp)), contentAlignment = Alignment.Center) {
                Text(current.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }

        is BoardState.Loading -> {
            // No stored layout means nothing to shape yet, so a single spinner is shown.
            if (current.placeholders.isEmpty()) {
                Box(modifier.then(Modifier.heightIn(min = 96.dp)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
                }
            } else {
                // Passing loading = true makes every placeholder panel show a spinner in place of
                // its data.
                Grid(current.placeholders, loading = true, shown = shown, modifier = modifier)
            }
        }

        is BoardState.Ready -> Grid(current.panels, loading = false, shown = shown, modifier = modifier)
    }
}

/** The panels of one board, arranged by the grid they were given or stacked where they cannot be. */
@Composable
private fun Grid(panels: List<BoardPanel>, loading: Boolean, shown: Pair<Long, Long>?, modifier: Modifier) {
    BoxWithConstraints(modifier) {
        // Measured against the width this board is given, not the screen: 599 dp stacks, 600 dp
        // uses the grid.
        val stacked = maxWidth < STACK_BELOW
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(GAP),
            horizontalAlignment = Alignment.Start,
        ) {
            if (stacked) {
                // Board order: top to bottom, then left to right.
                for (panel in panels.sortedWith(compareBy({ it.grid.y }, { it.grid.x }))) {
                    Panel(panel, loading = loading, shown = shown, stacked = true, modifier = Modifier.fillMaxWidth())
                }
            } else {
                // Each distinct grid.y becomes one Row, in ascending order; panels at y = 0, 0 and
                // 8 give two rows.
                for ((_, row) in panels.groupBy { it.grid.y }.entries.sortedBy { it.key }) {
                    // The row is as tall as its tallest panel.
                    val height = row.maxOf { it.grid.h }
                    // The total columns taken by the row decides whether a spacer is needed after
                    // its panels.
                    val used = row.sumOf { it.grid.w }
                    // Gaps inside the span count toward the height: a row of height 8 is 30 × 8 +
                    // 8 × 7 = 296 dp.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(ROW * height + GAP * (height - 1)),
                        horizontalArrangement = Arrangement.spacedBy(GAP),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (panel in row.sortedBy { it.grid.x }) {
                            Panel(
                                panel,
                                loading = loading,
                                shown = shown,
                                stacked = false,
                                modifier = Modifier.weight(panel.grid.w.toFloat()).fillMaxHeight(),
                            )
                        }
                        // Fills the unused columns so a short row keeps its panels at their grid width.
                        if (used < GRID_COLUMNS) Spacer(Modifier.weight((GRID_COLUMNS - used).toFloat()))
                    }
                }
            }
        }
    }
}

/** One panel: its title, an optional description behind the info icon, and its data. */
@Composable
private fun Panel(panel: BoardPanel, loading: Boolean, shown: Pair<Long, Long>?, stacked: Boolean, modifier: Modifier) {
    // Per-panel toggle for the description; it starts hidden.
    var described by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(LocalAppTheme.current.tokens.radius.dp * 2),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier
                .then(if (stacked) Modifier else Modifier.fillMaxHeight())
                .padding(start = 12.dp, end = 4.dp, bottom = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    panel.title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = if (panel.description.isEmpty()) 10.dp else 0.dp),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (panel.description.isNotEmpty()) {
                    IconButton(onClick = { described = !described }, modifier = Modifier.size(36.dp)) {
                        Icon(
                            imageVector = Icons.Outlined.Info,
                            contentDescription = if (described) "Hide what ${panel.title} shows" else "What ${panel.title} shows",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            if (described) {
                Text(
                    panel.description,
                    modifier = Modifier.padding(end = 8.dp, bottom = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // A stacked panel grows to its data; only a panel sharing a row fills the space left.
            val body = Modifier.padding(end = 8.dp).fillMaxWidth().let { if (stacked) it else it.weight(1f) }
            val data = panel.data
            when {
                // Loading wins over any data, so placeholders always show a spinner.
                loading -> Box(
                    body.heightIn(min = placeholderHeight(panel, stacked)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }

                // Missing data means the panel failed; its own error is shown when it has one.
                data == null -> {
                    val message = panel.error ?: "This panel could not be worked out."
                    ShownError("${panel.title}: $message")
                    Box(
                        body.heightIn(min = 64.dp).semantics { contentDescription = "${panel.title} could not be worked out: $message" },
                        contentAlignment = Alignment.Center,
                    ) { Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }

                else -> {
                    // Only chart data is trimmed, and only when a window exists; other data is
                    // drawn as received.
                    val inRange = if (data is ChartData && shown != null) data.within(shown.first, shown.second) else data
                    // Emptiness is judged after trimming, so a chart whose points all fall outside
                    // the window shows "No data".
                    if (inRange.empty) {
                        Box(
                            body.heightIn(min = 64.dp).semantics { contentDescription = "No data in ${panel.title}" },
                            contentAlignment = Alignment.Center,
                        ) { Text("No data", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
                    } else {
                        // PanelBody receives the body modifier, so it inherits the stretching rule
                        // chosen above.
                        PanelBody(inRange, stacked, body)
                    }
                }
            }
        }
    }
}

/**
 * The height a panel keeps while its data loads: none side by side, and when stacked 96 dp for a
 * short panel or a chart's height otherwise.
 */
private fun placeholderHeight(panel: BoardPanel, stacked: Boolean): Dp = when {
    // Side by side, the row's fixed height already sizes the panel, so no minimum is set.
    !stacked -> 0.dp
    // Grid height 4 or less keeps 96 dp; a height of 5 already takes the chart height.
    panel.grid.h <= 4 -> 96.dp
    else -> STACKED_CHART
}

/** The board stacks its panels below this width. */
val STACK_BELOW = 600.dp

/** How many columns the grid lays out across. */
private const val GRID_COLUMNS = 24

/** The height of one grid row, and the gap between panels. */
private val ROW = 30.dp
/**
 * GAP spaces rows in the column, panels in a row, and the gaps counted inside a tall row's height.
 */
private val GAP = 8.dp

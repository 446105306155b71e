package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.composite.ReportRunner
import com.dratetor.gen2.ui.crud.smallWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.format.FieldDefault
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.menu.lucide
import com.dratetor.gen2.ui.messages.ShownError
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.datetime.LocalDate
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** The rows read per page. */
private const val PAGE = 50

/**
 * The Day Book: the records of a period, filtered by tab, person and date kind, read one page at a time.
 */
@Composable
fun DayBookScreen(
    spec: DayBookSpec,
    canOpen: (screen: String) -> Boolean,
    onOpen: (screen: String, pid: String) -> Unit,
) {
    val repository = koinInject<DayBookRepository>()
    val reports = koinInject<ReportRunner>()
    val scope = rememberCoroutineScope()
    val printing = remember { mutableStateOf(false) }
    val session by koinInject<SessionStore>().session.collectAsStateWithLifecycle()
    // "Today" is the day in the session's time zone.
    val today = remember(session?.timeZone) {
        LocalDate.parse(
            Formats.defaultValue(false, FieldDefault.TODAY, session?.timeZone),
        )
    }

    // The model is keyed by the spec's name, so the period, person, tab and offset survive a
    // navigation away and back.
    val state = koinViewModel<DayBookViewModel>(
        key = "daybook:${spec.name}",
        parameters = { parametersOf(spec, today) },
    )

    // The people filter is read once and kept on the model.
    val people = state.people.orEmpty()
    LaunchedEffect(state) {
        // Null means not yet read. An empty list is an answer and is not read again.
        if (state.people == null) {
            val read = repository.people(spec)
            // If the effect was cancelled during the read, the result is dropped rather than
            // stored on a model that was left.
            if (isActive) {
                state.people = read
            }
        }
    }

    val tab = state.tab
    val period = state.period
    val datedBy = state.datedBy
    val createdBy = state.createdBy
    val offset = state.offset

    // Everything a read depends on is a key, so changing the tab, the period, the date-by, the
    // person or the offset reads the page again. The question asked is recorded with its answer.
    LaunchedEffect(tab, period, datedBy, createdBy, offset) {
        // Each launch takes a new number, so a cancelled read's finally sees a higher count and
        // leaves the loading flag to the read that replaced it.
        val read = ++state.reads
        state.loading = true
        // The question is captured before the read, so answered names what this page was asked for
        // even if the question changes while the read is running.
        val asked = state.question
        try {
            // An empty createdBy means no person is chosen and is passed as null. The offset is
            // the model's, so Previous and Next re-enter this effect through its key.
            val result = repository.page(
                spec,
                tab,
                period,
                datedBy,
                createdBy.ifEmpty { null },
                PAGE,
                offset,
            )
            state.page = result
            state.answered = asked
            // The error clears only on success. A failed read keeps the previous page, so the
            // message and the last good rows can show together.
            state.error = null
        } catch (thrown: CancellationException) {
            // Cancellation is not a failure.
            throw thrown
        } catch (thrown: Exception) {
            // A failure with no message still gets a readable line.
            state.error = thrown.message ?: "The Day Book could not be read."
        } finally {
            // Only the latest read clears the loading flag.
            if (state.reads == read) state.loading = false
        }
    }

    // A change of question goes back to the first page.
    val restart: () -> Unit = { state.offset = 0 }

    val phone = windowWidth() < smallWidth

    // Whether the Units column shows depends on the tab being read.
    val activeTab = spec.tabs.firstOrNull { it.label == tab }
    // A tab label that matches no tab gives null, which counts as no Units column.
    val units = activeTab?.units == true
    // Whether the custom range dialog is open.
    val custom = remember(spec.name) { mutableStateOf(false) }
    if (custom.value) {
        CustomRangeDialog(
            period,
            spec.maxRange,
            { start, end -> onCustomRange(restart, state, custom, start, end) },
            remember(custom) { { custom.value = false } },
        )
    }
    // The navigator moves one period at a time and opens the custom range.
    val navigator: @Composable (Modifier) -> Unit = { navigatorModifier ->
        navigatorBar(phone, custom, state, restart, navigatorModifier)
    }

    val scrollModifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
    // The padding comes after the scroll, so it sits inside the scrolled content and moves with
    // it.
    val controlsModifier = scrollModifier.padding(if (phone) 8.dp else 12.dp)

    val controls: @Composable () -> Unit = {
        dayBookControls(today, phone, restart, state, custom, scope, printing, reports, spec, units)
    }

    Column(modifier = controlsModifier) {
        if (phone) {
            // On a phone the heading and the controls share a line and the navigator takes its own.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    spec.label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                controls()
            }
            navigator(Modifier.fillMaxWidth().padding(top = 4.dp))
        } else {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                dayBookHeader(spec, navigator, controls, this)
            }
        }

        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            peopleFilters(people, state, restart, this)
        }
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            tabFilters(spec, state, restart, this)
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        val failure = state.error
        if (failure != null) {
            // The same message is passed to ShownError and also written inline above the page.
            ShownError(failure)
            Text(failure, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
        }

        val shown = state.page
        // Until the first page arrives there is nothing to draw below the filters. Later reads
        // keep the old page, so this branch is only the first load.
        if (shown == null) {
            if (state.loading) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                    Text("Reading the day…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // This ends the outer column early; the rows section below needs a page.
            return@Column
        }
        // A superseded page stays drawn, but faint, while the next one is read.
        val staleAlpha = if (state.stale) STALE_ALPHA else 1f
        Column(modifier = Modifier.fillMaxWidth().alpha(staleAlpha)) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { hiddenPageChips(shown, this) }

            // What the reader has no access to is stated rather than silently left out.
            if (shown.hidden.isNotEmpty()) {
                Text(
                    "Not shown: ${shown.hidden.joinToString(", ") { hiddenLabel(it) }} (no access)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Dating by Date counts every record, so the left-out note applies only to posted or
            // entered dating. Its wording follows whether one or several were left out.
            if (datedBy != DatedBy.DATE && shown.leftOut > 0) {
                Text(
                    "${shown.leftOut} dated in this period ${if (shown.leftOut == 1) "has" else "have"} no " +
                        "record of when ${if (shown.leftOut == 1) "it was" else "they were"} " +
                        "${if (datedBy == DatedBy.POSTED) "posted" else "entered"}, so " +
                        "${if (shown.leftOut == 1) "it is" else "they are"} left out here. Date by Date to see them.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            if (shown.rows.isEmpty()) {
                Text(
                    "Nothing in this period.",
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            for ((group, rows) in pageGroups(shown)) {
                // A cancelled group folds to its heading until the reader opens it.
                val folded = group.cancelled && !state.cancelledOpen
                GroupHeading(
                    group,
                    if (group.cancelled) folded else null,
                    remember(state) { { state.cancelledOpen = !state.cancelledOpen } },
                )
                if (folded) continue
                // A phone shows cards, which need no column header.
                if (!phone) Header(units, state.entered)
                for (row in rows) {
                    // A row whose screen the reader cannot open has no tap.
                    val open = if (canOpen(row.screen)) ({ onOpen(row.screen, row.pid) }) else null
                    if (phone) RowCard(row, units, open) else RowLine(row, units, state.entered, open)
                }
            }

            // A result of one page or less shows no pager.
            if (shown.total > PAGE) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This uses the page's own offset, not the model's, so the range labels the
                    // rows drawn while a newer page is read. For example, offset 50 with 50 rows
                    // of 120 reads "51–100 of 120".
                    Text(
                        "${shown.offset + 1}–${shown.offset + shown.rows.size} of ${shown.total}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The coercion keeps the offset from going below zero.
                    TextButton(
                        onClick = { state.offset = (state.offset - PAGE).coerceAtLeast(0) },
                        enabled = state.offset > 0,
                    ) { previousPageLabel() }
                    // Paging stops where the next page would end past the limit.
                    TextButton(
                        onClick = { state.offset += PAGE },
                        enabled = state.offset + PAGE < shown.total && state.offset + 2 * PAGE <= MAX_PAGE_END,
                    ) { nextPageLabel() }
                }
                // The limit is stated where Next stops.
                if (state.offset + 2 * PAGE > MAX_PAGE_END && state.offset + PAGE < shown.total) {
                    // This shows only when Next is stopped by the limit and not by the end of the
                    // result. With pages of 50, Next is last enabled at offset 900, so paging ends
                    // at offset 950, rows 951–1000. A total of 1200 then shows this note.
                    Text(
                        "The Day Book pages through its first $MAX_PAGE_END rows. Narrow the period or " +
                            "choose one person.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

private val CalendarClock: ImageVector = lucide("calendar-clock") {
    it.path(
        "M21 7.5V6a2 2 0 0 0-2-2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h3.5",
        "M16 2v4", "M8 2v4", "M3 10h5",
    )
    it.circle(
        17.5,
        17.5,
        5.5,
        "M17.5 14.5V17.5H20.5",
    )
}

private val ChevronLeft = lucide("chevron-left") { it.path("m15 18-6-6 6-6") }
private val ChevronRight = lucide("chevron-right") { it.path("m9 18 6-6-6-6") }

// The expansion glyph of a folded group.
private val ChevronDown = lucide("chevron-down") { it.path("m6 9 6 6 6-6") }

/** The farthest a reader pages through one result. */
private const val MAX_PAGE_END: Int = 1000

// How faint a superseded page is drawn while the next one is read.
private const val STALE_ALPHA: Float = 0.4f

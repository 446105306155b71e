/*
 * Shows one page at a time of day-book records for a chosen period, tab, date basis and creator,
 * read through DayBookRepository into a DayBookViewModel that holds every part of the question.
 * The controls write to that model and then call restart, which sets the offset to zero. A
 * LaunchedEffect keyed on tab, period, date basis, creator and offset reads the page again
 * whenever any of them changes. The page is drawn group by group: cancelled groups fold, wide
 * windows get table lines and phones get cards, and a pager steps the offset by PAGE up to
 * MAX_PAGE_END. The overflow menu writes the held page as CSV, or starts printDayBook for a PDF
 * while a printing flag disables that item. The private accessors near the end give the
 * composables one way to get or set a field on the model or on a MutableState passed to them.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.common.typedDay
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.data.csvBytes
import com.dratetor.gen2.ui.data.exportFilename
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.saveFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Both come from Koin. The repository answers the people list and every page read; the report
    // runner is only handed on to the PDF export.
    val repository = koinInject<DayBookRepository>()
    val reports = koinInject<ReportRunner>()
    val scope = rememberCoroutineScope()
    // True while a PDF export runs. The PDF menu item sets it and passes it to printDayBook, and
    // the item is disabled while it holds true.
    val printing = remember { mutableStateOf(false) }
    // The session may be null, so the time zone read below is nullable. The day is then worked out
    // with whatever Formats does for a missing zone.
    val session by koinInject<SessionStore>().session.collectAsStateWithLifecycle()
    // "Today" is the day in the session's time zone.
    val today = remember(session?.timeZone) {
        // LocalDate.parse accepts only ISO text, so the default for TODAY must come back as
        // yyyy-mm-dd or this throws. The value is remembered per time zone, so it stays fixed
        // across a midnight while the screen is up and changes only when the session's zone
        // changes.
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
    // Keyed on the model, so this runs once for each model instance; a null list means the people
    // were never read. The isActive check keeps a read that ends after the screen has left from
    // writing to the model.
    LaunchedEffect(state) {
        if (state.people == null) {
            val read = repository.people(spec)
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
        // Each launch takes a new number. The finally block clears loading only if no later read
        // has started. Example: read 3 is running, the tab changes, and read 4 sets reads to 4 and
        // loading to true. When read 3 is cancelled, its finally sees 4 ≠ 3 and leaves the flag
        // alone, whichever of the two finishes first.
        val read = ++state.reads
        state.loading = true
        // The question is captured before the suspend. So answered records what was asked when
        // this read began, even if the question changes while the read is in flight.
        val asked = state.question
        try {
            // The current page stays in place until the new one arrives, and after a failure it
            // stays as it was, because only a successful read assigns page.
            state.page = repository.page(
                spec,
                tab,
                period,
                datedBy,
                createdBy.ifEmpty { null },
                PAGE,
                offset,
            )
            // Answered and the cleared error are written only after a page came back, so a failed
            // read leaves both as they were before it.
            state.answered = asked
            state.error = null
        } catch (thrown: CancellationException) {
            // Cancellation is not a failure.
            throw thrown
        } catch (thrown: Exception) {
            // CancellationException is an Exception too, which is why it is caught and rethrown
            // first. Any other failure becomes the shown error, with a fixed sentence when the
            // exception carries no message.
            state.error = thrown.message ?: "The Day Book could not be read."
        } finally {
            // Only the latest read clears the loading flag.
            if (state.reads == read) state.loading = false
        }
    }

    // A change of question goes back to the first page.
    val restart: () -> Unit = { state.offset = 0 }

    // One width test drives the whole layout: cards instead of table lines, the heading beside the
    // controls, and tighter padding.
    val phone = windowWidth() < smallWidth

    // Whether the Units column shows depends on the tab being read.
    val activeTab = spec.tabs.firstOrNull { it.label == tab }
    // The tab is found by its label. If no tab's label matches the current tab, activeTab is null
    // and the Units column stays hidden.
    val units = activeTab?.units == true
    // Whether the custom range dialog is open.
    val custom = remember(spec.name) { mutableStateOf(false) }
    // The open flag is remembered per spec name and not kept on the model, so the dialog is closed
    // again after the screen is recomposed from scratch.
    if (custom.value) {
        // Applying writes a CUSTOM period, goes back to the first page and closes the dialog.
        // Cancelling only closes it. remember(custom) keeps the cancel lambda the same object
        // across recompositions.
        CustomRangeDialog(
            period,
            spec.maxRange,
            { start, end -> applyCustomRange(restart, state, custom, start, end) },
            remember(custom) { { custom.value = false } },
        )
    }
    // The navigator moves one period at a time and opens the custom range.
    val navigator: @Composable (Modifier) -> Unit = { navigatorModifier ->
        periodSection(phone, custom, state, restart, navigatorModifier)
    }

    // The whole screen scrolls as one column, and the rows are not in a lazy list, so every row of
    // the page is composed at once.
    val scrollModifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it rather than framing the viewport.
    val controlsModifier = scrollModifier.padding(if (phone) 8.dp else 12.dp)

    // The same model is passed for each holder parameter dayBookControls takes. The function reads
    // and writes each field through the accessor helpers at the moment a button is pressed.
    val controls: @Composable () -> Unit = {
        dayBookControls(today, phone, restart, state, custom, state, state, scope, printing, reports, spec, state, state, state, state, units)
    }

    Column(modifier = controlsModifier) {
        // On a phone the title takes the remaining width and ellipsises, so the Today button, the
        // unit picker and the menu always fit on its line.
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
            // On wider windows a FlowRow lets the navigator and the controls wrap under the title
            // when the width runs out.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                flowHeader(spec, navigator, controls)
            }
        }

        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Filters sit in their own wrapping row below the header. Each choice there writes to
            // the model and restarts at the first page.
            basisAndPersonFilters(people, state, state, restart, state)
        }
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per tab. Picking a tab changes a key of the read effect, so the page is
            // read again.
            tabChips(spec, state, restart)
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // The error is drawn above the page. Because a failed read keeps the previous page, an
        // older page can still appear below the message.
        val failure = state.error
        if (failure != null) {
            ShownError(failure)
            Text(failure, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
        }

        val shown = state.page
        // Before any page has arrived, the screen shows a small spinner while a read runs. If the
        // first read failed, only the error above is shown. return@Column ends the column's
        // content early here.
        if (shown == null) {
            if (state.loading) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                    Text("Reading the day…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            return@Column
        }
        // A superseded page stays drawn, but faint, while the next one is read.
        val staleAlpha = if (state.stale) STALE_ALPHA else 1f
        // The fade applies to everything in the page's column, including the figures, the notes,
        // the rows and the pager.
        Column(modifier = Modifier.fillMaxWidth().alpha(staleAlpha)) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { figureStrip(shown) }

            // What the reader has no access to is stated rather than silently left out.
            if (shown.hidden.isNotEmpty()) {
                // Each hidden kind is pluralised by appending an s unless it already ends in one.
                // For example, kinds Invoice and Orders give "Not shown: Invoices, Orders (no
                // access)".
                Text(
                    "Not shown: ${shown.hidden.joinToString(", ") { pluralText(it) }} (no access)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Only the posted and entered bases can miss records, since every record has a date.
            // Example: leftOut 1 under POSTED reads "1 dated in this period has no record of when
            // it was posted, so it is left out here."; leftOut 4 under ENTERED uses "have", "they
            // were" and "they are".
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

            // An empty page still shows the figure strip and notes above it. This line replaces
            // only the rows.
            if (shown.rows.isEmpty()) {
                Text(
                    "Nothing in this period.",
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Each group's heading comes before its rows. A single cancelledOpen flag on the model
            // covers every cancelled group, so opening one heading opens them all.
            for ((group, rows) in pageGroups(shown)) {
                // A cancelled group folds to its heading until the reader opens it.
                val folded = group.cancelled && !state.cancelledOpen
                // Only cancelled groups get a fold state. Others get null, which leaves their
                // heading without a click. remember(state) keeps the toggle lambda the same object
                // for the whole model.
                GroupHeading(
                    group,
                    if (group.cancelled) folded else null,
                    remember(state) { { state.cancelledOpen = !state.cancelledOpen } },
                )
                // A folded group draws its heading and count but none of its rows or the column
                // header.
                if (folded) continue
                // A phone shows cards, which need no column header.
                if (!phone) Header(units, state.entered)
                // Rows are drawn in the order pageGroups gives them for the group. On a wide
                // window each group repeats the column header above its rows.
                for (row in rows) {
                    // A row whose screen the reader cannot open has no tap.
                    val open = if (canOpen(row.screen)) ({ onOpen(row.screen, row.pid) }) else null
                    // A null open makes the line or card inert, so no click label is announced for
                    // rows the reader may not open.
                    if (phone) RowCard(row, units, open) else RowLine(row, units, state.entered, open)
                }
            }

            // With 50 rows or fewer in total there is no pager at all. Above that, the range text
            // and both buttons appear even on the last page.
            if (shown.total > PAGE) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Positions are one-based for the reader. Offset 50 with 50 rows of 173 gives
                    // "51–100 of 173"; the last page, offset 150 with 23 rows, gives "151–173 of
                    // 173".
                    Text(
                        "${shown.offset + 1}–${shown.offset + shown.rows.size} of ${shown.total}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Previous clamps at zero and is disabled on the first page. Next needs more
                    // rows after this page and a next page that ends at or before MAX_PAGE_END.
                    // From offset 900 Next moves to 950, the page of rows 951–1000; at 950, 950 +
                    // 100 exceeds 1000, so it stops.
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
                    // The note shows only when the limit, not the total, stops Next. With offset
                    // 950 and a total of 1200 it appears; with a total of 990 it does not, because
                    // 950 + 50 is not below 990.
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
    path("M21 7.5V6a2 2 0 0 0-2-2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h3.5")
    path("M16 2v4")
    path("M8 2v4")
    path("M3 10h5")
    path("M17.5 17.5 16 16.3V14")
    circle(16f, 16f, 6f)
}

/**
 * Both chevrons face outward on the pager's Previous and Next labels. The right chevron also marks
 * a folded group heading, and the down chevron marks an open one.
 */
private val ChevronRight = lucide("chevron-right") {
    path("m9 18 6-6-6-6")
}

private val ChevronLeft = lucide("chevron-left") {
    path("m15 18-6-6 6-6")
}

// The expansion glyph of a folded group.
private val ChevronDown = lucide("chevron-down") {
    path("m6 9 6 6 6-6")
}

/** The pager's back label. */
@Composable
private fun previousPageLabel() {
    // The icon is left out of the semantics with a null description because the word beside it
    // already labels the button. The icon comes before the text here and after it in
    // nextPageLabel, so each points away from the count.
    Icon(ChevronLeft, contentDescription = null, modifier = Modifier.size(16.dp))
    Text("Previous")
}

/** The pager's forward label. */
@Composable
private fun nextPageLabel() {
    Text("Next")
    Icon(ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp))
}

/** The farthest a reader pages through one result. */
private const val MAX_PAGE_END: Int = 1000

// How faint a superseded page is drawn while the next one is read.
private const val STALE_ALPHA: Float = 0.4f

// Row with earlier/later buttons around the period label; a custom period's label opens the date dialog.
@Composable
private fun PeriodNavigator(
    period: Period,
    phone: Boolean,
    onStep: (Int) -> Unit,
    onAsk: () -> Unit,
    modifier: Modifier,
) {
    // Only a custom period makes its label a link that reopens the date dialog. Other units are
    // changed with the arrows or the unit picker.
    val custom = period.unit == PeriodUnit.CUSTOM
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The arrows pass −1 or +1. periodSection turns that into Period.step on whatever period
        // the model holds when the button is pressed.
        TextButton(
            onClick = { onStep(-1) },
            modifier = Modifier.semantics {
                role = Role.Button
                contentDescription = "Earlier period"
                // For a screen reader the state names the step: "One day earlier" for DAY, and
                // otherwise the enum name lowercased and spliced in. A custom period gets a
                // warning instead of a step size.
                stateDescription = if (period.unit == PeriodUnit.CUSTOM) "Pressing earlier leaves this custom period"
                else if (period.unit == PeriodUnit.DAY) "One day earlier" else "One ${period.unit.name.lowercase()} earlier"
            },
        ) { Text("‹") }
        // On a phone the label takes the width left between the arrows and centres in it. On a
        // wide window it is only as wide as its text. The primary colour and underline mark a
        // custom period's label as clickable.
        Text(
            text = period.label,
            Modifier
                .then(if (phone) Modifier.weight(1f) else Modifier)
                .then(
                    if (custom) {
                        Modifier.clickable(
                            onClickLabel = "Change the dates",
                            onClick = onAsk,
                        )
                    } else {
                        Modifier
                    },
                ),
            color = if (custom) MaterialTheme.colorScheme.primary else Color.Unspecified,
            textDecoration = if (custom) TextDecoration.Underline else null,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        TextButton(
            onClick = { onStep(1) },
            modifier = Modifier.semantics {
                role = Role.Button
                contentDescription = "Later period"
                stateDescription = if (period.unit == PeriodUnit.CUSTOM) "Pressing later leaves this custom period"
                else if (period.unit == PeriodUnit.DAY) "One day later" else "One ${period.unit.name.lowercase()} later"
            },
        ) { Text("›") }
    }
}

// Dialog for typing a custom from/to range; apply only fires when the typed range has no problem.
@Composable
private fun CustomRangeDialog(
    initial: Period,
    max: DayBookSpan,
    onApply: (from: LocalDate, to: LocalDate) -> Unit,
    onCancel: () -> Unit,
) {
    // The text states have no keys. The dialog leaves the composition when it closes, so each
    // opening seeds them again from the current period's ISO dates.
    val fromText = remember { mutableStateOf(initial.from.toString()) }
    val toText = remember { mutableStateOf(initial.to.toString()) }
    // Both fields are parsed again on every recomposition, that is, on every keystroke. A null
    // result means the text is not yet a date.
    val fromDate = typedDay(fromText.value)
    val toDate = typedDay(toText.value)
    // The checks go in order: From first, then To, and only with both dates in hand does
    // customProblem check the pair against the maximum span. A null result means the range can be
    // applied.
    val problem = when {
        fromDate == null -> "From: a date, yyyy-mm-dd."
        toDate == null -> "To: a date, yyyy-mm-dd."
        else -> customProblem(fromDate, toDate, max)
    }
    // Apply does nothing while there is a problem. The two !! are sound because a null problem is
    // reachable only through the else branch, where both dates parsed.
    val apply = {
        if (problem == null) {
            onApply(fromDate!!, toDate!!)
        }
    }
    // Turning off the platform width lets the surface's own bounds of 280–400 dp decide the
    // dialog's width.
    AppDialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        CustomRangeContent(problem, max, fromDate, toDate, fromText, toText, onCancel, apply)
    }
}

// Header of a day-book group; when folded is non-null the header toggles the group on click.
@Composable
private fun GroupHeading(
    group: DayBookGroup,
    folded: Boolean?,
    onToggle: () -> Unit,
) {
    // The whole heading row is the click target when the group can fold. Its click label tells a
    // screen reader whether the click will show or hide the group.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 4.dp)
            .then(
                if (folded != null) Modifier.clickable(
                    onClickLabel = if (folded) "Show ${group.label}" else "Hide ${group.label}",
                    onClick = onToggle,
                ) else Modifier,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (folded != null) {
            Icon(
                imageVector = if (folded) ChevronRight else ChevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        Column {
            // The label is uppercased with its count, so a group labelled Invoices with 12 rows
            // reads "INVOICES (12)". Cancelled groups use the muted colour rather than the primary
            // one.
            Text(
                text = "${group.label.uppercase()} (${group.count})",
                style = MaterialTheme.typography.labelLarge,
                color = if (group.cancelled) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.primary
                },
            )
            if (group.note.isNotEmpty()) {
                Text(
                    text = group.note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// Draws the column titles of the day book table and its divider.
@Composable
private fun Header(units: Boolean, entered: Boolean) {
    // The weights, order and conditions here must match RowLine cell for cell, down to the 24 dp
    // mark gap, or the titles drift from their columns. Units and Entered appear only under the
    // same flags RowLine gets.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(24.dp))
        Cell("Date", 1.1f, header = true, end = false)
        Cell("Kind", 1.2f, header = true, end = false)
        Cell("Code", 1.0f, header = true, end = false)
        Cell("Party", 2.0f, header = true, end = false)
        Cell("Created By", 1.3f, header = true, end = false)
        Cell("Status", 1.0f, header = true, end = false)
        Cell("Amount", 1.3f, header = true, end = true)
        if (units) Cell("Units", 0.8f, header = true, end = true)
        Cell("Posted", 1.1f, header = true, end = false)
        if (entered) Cell("Entered", 1.1f, header = true, end = false)
    }
    HorizontalDivider()
}

/** Table-style line of the day book list, followed by a divider. */
@Composable
private fun RowLine(row: DayBookRow, units: Boolean, entered: Boolean, open: (() -> Unit)?) {
    // The click sits before the padding so the padded height is part of the tap target. Void rows
    // are drawn at 0.45 alpha but stay clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (open != null) Modifier.clickable(onClickLabel = "Open ${row.kind} ${row.code}", onClick = open) else Modifier)
            .padding(vertical = 6.dp)
            .alpha(if (row.void) 0.45f else 1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(24.dp)) { Mark(row) }
        // A missing date leaves an empty cell, while a missing posted or entered time shows a
        // dash. All three go through Formats.listText.
        Cell(row.date?.let(Formats::listText).orEmpty(), 1.1f)
        Cell(row.kind, 1.2f)
        Cell(row.code, 1.0f)
        Cell(row.party.orEmpty(), 2.0f)
        Cell(row.createdBy.orEmpty(), 1.3f)
        Cell(statusText(row), 1.0f)
        Cell(amountText(row), 1.3f, end = true)
        // Units use formatMoney with no decimals, and amounts use two, so both share the same
        // number style.
        if (units) Cell(row.units?.let { formatMoney(it, 0) }.orEmpty(), 0.8f, end = true)
        Cell(row.posted?.let(Formats::listText) ?: "—", 1.1f)
        if (entered) Cell(row.entered?.let(Formats::listText) ?: "—", 1.1f)
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}

/** Card-style row of the day book list; clickable when [open] is given. */
@Composable
private fun RowCard(row: DayBookRow, units: Boolean, open: (() -> Unit)?) {
    // The card shows kind and code with the amount on one line, then the party, then date and
    // status. It has no posted or entered times, which is why it takes no entered flag.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .alpha(if (row.void) 0.45f else 1f)
            .then(if (open != null) Modifier.clickable(onClickLabel = "Open ${row.kind} ${row.code}", onClick = open) else Modifier),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Mark(row)
                Text("${row.kind} ${row.code}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                Text(amountText(row), style = MaterialTheme.typography.titleSmall)
            }
            row.party?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // Only a missing date drops out of the list. The status text is never null, since
            // statusText returns an empty string at worst.
            Text(
                listOfNotNull(row.date?.let(Formats::listText), statusText(row)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            if (units) row.units?.let { Text(formatMoney(it, 0), style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Marker for a marked row, shown with a tooltip; unmarked rows get an empty
 * gap of the same size so the columns stay aligned.
 */
@Composable
private fun Mark(row: DayBookRow) {
    if (!row.marked) {
        Spacer(Modifier.size(18.dp))
        return
    }
    // The same text serves as the tooltip and as the icon's content description, so a screen
    // reader hears what the mark means.
    val text = markText(row)
    Tooltip(text) {
        Icon(
            Icons.Outlined.Edit,
            text,
            Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Cell is a RowScope extension because it needs weight. Every cell is one line with an ellipsis,
 * so long parties or kinds cannot make a row taller than its neighbours.
 */
@Composable
private fun RowScope.Cell(text: String, weight: Float, header: Boolean = false, end: Boolean = false) {
    Text(
        text,
        Modifier.weight(weight).padding(horizontal = 4.dp),
        style =
            if (header) {
                MaterialTheme.typography.labelMedium
            } else {
                MaterialTheme.typography.bodyMedium
            },
        color =
            if (header) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        textAlign = if (end) TextAlign.End else TextAlign.Start,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The status is lowercased, its underscores become spaces and its first letter is capitalised:
 * "PART_PAID" becomes "Part paid". A null status gives an empty string.
 */
private fun statusText(row: DayBookRow): String =
    row.status?.lowercase()?.replace('_', ' ')?.let {
        it.replaceFirstChar { c -> c.uppercase() }
    }.orEmpty()

/**
 * The amount is formatted to two places and followed by a space and the money text when there is
 * one. With no amount the result is empty, even if money is set.
 */
private fun amountText(row: DayBookRow): String =
    row.amount?.let { "${formatMoney(it, 2)}${row.money?.let { direction -> " $direction" }.orEmpty()}" }.orEmpty()

/**
 * A figure with neither part shows a dash. A count of 3 alone gives "3". A count of 3 with a units
 * amount gives "3 · " followed by the amount to zero places and " units"; a money amount uses two
 * places instead.
 */
private fun figureText(figure: DayBookFigure): String {
    if (figure.count == null && figure.amount == null) return "—"
    val amount =
        figure.amount?.let {
            if (figure.units) "${formatMoney(it, 0)} units" else formatMoney(it, 2)
        }
    return listOfNotNull(figure.count?.toString(), amount).joinToString(" · ")
}

/**
 * Appends an s unless the kind already ends in one: "Invoice" gives "Invoices" and "Orders" stays
 * as it is. Other plural forms are not handled.
 */
private fun plural(kind: String): String = if (kind.endsWith("s")) kind else "${kind}s"

/**
 * Only the rows of the held page are written, one CSV line each. Values are written as held rather
 * than as the table formats them, plus Group and Money columns the table does not show.
 */
private fun exportTab(
    spec: DayBookSpec,
    tab: String,
    period: Period,
    page: DayBookPage,
    units: Boolean,
    entered: Boolean,
) {
    // The header and each row are built from the same units and entered conditions. listOfNotNull
    // drops the same positions from both, so the columns stay aligned.
    val columns =
        listOfNotNull(
            "Date",
            "Kind",
            "Code",
            "Party",
            "Created By",
            "Status",
            "Group",
            "Amount",
            "Money",
            if (units) "Units" else null,
            "Posted",
            if (entered) "Entered" else null,
        )
    val rows =
        page.rows.map { row ->
            val group = page.groups.find { it.group == row.group }
            listOfNotNull(
                row.date.orEmpty(),
                row.kind,
                row.code,
                row.party.orEmpty(),
                row.createdBy.orEmpty(),
                row.status.orEmpty(),
                group?.label ?: row.group,
                row.amount.orEmpty(),
                row.money.orEmpty(),
                if (units) (row.units.orEmpty()) else null,
                row.posted.orEmpty(),
                if (entered) row.entered.orEmpty() else null,
            )
        }
    // The file name joins the spec label, the tab and the period's start date; exportFilename then
    // turns that into the name for a csv file.
    saveFile(exportFilename("${spec.label} $tab ${period.from}", "csv"), "text/csv", csvBytes(columns, rows))
}

/**
 * This accessor and those below it each do one plain get or set of a field on the model or a
 * MutableState. The composables take holders as parameters and read or write through these
 * helpers.
 */
private fun readPrinting(state: MutableState<Boolean>) = state.value

private fun writePrinting(state: MutableState<Boolean>, value: Boolean) = with(state) {
    this.value = value
}

private fun State<Session>.getSession() = value

private fun readTab(vm: DayBookViewModel) = vm.tab

private fun setTabLabel(vm: DayBookViewModel, tab: String) = with(vm) {
    this.tab = tab
}

private fun readPeriod(vm: DayBookViewModel) = vm.period

private fun writePeriod(vm: DayBookViewModel, period: Period) = with(vm) {
    this.period = period
}

private fun readDatedBy(vm: DayBookViewModel) = vm.datedBy

private fun writeDatedBy(vm: DayBookViewModel, by: DatedBy) = with(vm) {
    datedBy = by
}

private fun readEntered(vm: DayBookViewModel) = vm.entered

private fun writeEntered(vm: DayBookViewModel, entered: Boolean) = with(vm) {
    this.entered = entered
}

private fun createdByOf(vm: DayBookViewModel) = vm.createdBy

private fun writeCreatedBy(vm: DayBookViewModel, createdBy: String) = with(vm) {
    this.createdBy = createdBy
}

private fun DayBookViewModel.getOffset() = offset

private fun DayBookViewModel.setOffset(offset: Int) {
    this.offset = offset
}

private fun readPage(vm: DayBookViewModel) = vm.page

private fun DayBookViewModel.setPage(page: DayBookPage?) {
    this.page = page
}

private fun DayBookViewModel.getError() = error

private fun DayBookViewModel.setError(error: String?) {
    this.error = error
}

private fun DayBookViewModel.getLoading() = loading

private fun DayBookViewModel.setLoading(loading: Boolean) {
    this.loading = loading
}

private fun MutableState<Boolean>.getAsking() = value

private fun writeAsking(state: MutableState<Boolean>, value: Boolean) = with(state) {
    this.value = value
}

private fun MutableState<String>.getFrom() = value

private fun setFromValue(state: MutableState<String>, value: String) = with(state) {
    this.value = value
}

private fun MutableState<String>.getTo() = value

private fun setToValue(state: MutableState<String>, value: String) = with(state) {
    this.value = value
}

/**
 * The 20 dp side padding lines the date fields up with the dialog's title, hint and buttons, which
 * use the same inset.
 */
@Composable
private fun DateBox(label: String, value: String, onValue: (String) -> Unit) {
    DateField(
        label,
        value,
        onValue,
        DateKind.DATE,
        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        role = ShortcutRole.TEXT,
    )
}

// Applies a custom range picked in the date dialog and closes the dialog.
private fun applyCustomRange(
    restart: () -> Unit,
    periodDelegate: DayBookViewModel,
    askingDelegate: MutableState<Boolean>,
    from: LocalDate,
    to: LocalDate,
) {
    // All three writes happen in one click handler, so the next recomposition sees the new period
    // and offset together and the read effect restarts once, not once per change.
    writePeriod(periodDelegate, Period(PeriodUnit.CUSTOM, from, to))
    restart()
    writeAsking(askingDelegate, false)
}

@Composable
private fun periodSection(
    phone: Boolean,
    askingDelegate: MutableState<Boolean>,
    periodDelegate: DayBookViewModel,
    restart: () -> Unit,
    modifier: Modifier,
) {
    // The period read here drives the label. onStep reads the model again when pressed, so a step
    // always starts from the current period rather than the one captured at composition.
    val period = readPeriod(periodDelegate)
    val onStep: (Int) -> Unit = {
        writePeriod(periodDelegate, readPeriod(periodDelegate).step(it))
        restart()
    }
    val onAsk: () -> Unit =
        remember(askingDelegate) { { writeAsking(askingDelegate, true) } }
    PeriodNavigator(
        period = period,
        phone = phone,
        onStep = onStep,
        onAsk = onAsk,
        modifier = modifier,
    )
}

// The "Today" button, the period unit picker and the overflow menu with the
// entered-dates view and the export choices.
@Composable
private fun dayBookControls(
    today: LocalDate,
    phone: Boolean,
    restart: () -> Unit,
    periodDelegate: DayBookViewModel,
    askingDelegate: MutableState<Boolean>,
    enteredDelegate: DayBookViewModel,
    datedByDelegate: DayBookViewModel,
    scope: CoroutineScope,
    printingDelegate: MutableState<Boolean>,
    reports: ReportRunner,
    spec: DayBookSpec,
    tabDelegate: DayBookViewModel,
    createdByDelegate: DayBookViewModel,
    errorDelegate: DayBookViewModel,
    pageDelegate: DayBookViewModel,
    units: Boolean,
) {
    // Today moves the current period onto today through Period.around. The button is disabled
    // while the period already holds today.
    val onToday: () -> Unit = {
        writePeriod(periodDelegate, readPeriod(periodDelegate).around(today))
        restart()
    }
    OutlinedButton(
        onClick = onToday,
        enabled = !readPeriod(periodDelegate).holds(today),
        contentPadding =
            if (phone) PaddingValues(horizontal = 8.dp) else ButtonDefaults.ContentPadding,
    ) { Text("Today") }
    // The options are every PeriodUnit, with the enum name as the value, so valueOf below maps a
    // choice back. Choosing CUSTOM only opens the dialog: the period keeps its old unit until the
    // reader applies a range.
    val unitOptions = PeriodUnit.entries.map { SelectOption(it.name, it.label) }
    val onSelectUnit: (String) -> Unit = { value: String ->
        if (value == "CUSTOM") {
            writeAsking(askingDelegate, true)
        } else {
            writePeriod(
                periodDelegate,
                Period(PeriodUnit.valueOf(value), readPeriod(periodDelegate).anchor),
            )
            restart()
        }
    }
    SelectField(
        label = "Period",
        value = readPeriod(periodDelegate).unit.name,
        options = unitOptions,
        onSelect = onSelectUnit,
        modifier = Modifier.width(if (phone) 120.dp else 136.dp),
        textStyle = if (phone) MaterialTheme.typography.bodyMedium else null,
    )
    // The entered view is not a key of the read, so turning it on only adds the column and the
    // ENTERED chip. Turning it off re-reads only when the basis was ENTERED, which is then moved
    // back to DATE.
    MoreMenu(
        items = listOf(
            MoreItem(
                label = "Entered dates",
                checked = readEntered(enteredDelegate),
                action = {
                    writeEntered(enteredDelegate, !readEntered(enteredDelegate))
                    // Turning the entered view off moves an entered-date basis back to the date.
                    if (!readEntered(enteredDelegate) &&
                        readDatedBy(datedByDelegate) == DatedBy.ENTERED
                    ) {
                        writeDatedBy(datedByDelegate, DatedBy.DATE)
                        restart()
                    }
                },
            ),
            MoreItem(
                label = "Export",
                children = listOf(
                    MoreItem(
                        label = "PDF",
                        action = {
                            writePrinting(printingDelegate, true)
                            scope.launch {
                                // The export runs in the screen's coroutine scope and is handed
                                // the model and the printing flag, so it can read the whole
                                // question and report back through them.
                                printDayBook(
                                    reports, spec, tabDelegate, periodDelegate, datedByDelegate,
                                    createdByDelegate, errorDelegate, printingDelegate,
                                )
                            }
                        },
                        disabled = readPrinting(printingDelegate),
                    ),
                    MoreItem(
                        label = "CSV",
                        action = {
                            readPage(pageDelegate)?.let {
                                // CSV uses the page currently held, so after a failed read it
                                // writes the last page that did arrive. The item is disabled until
                                // some page exists.
                                exportTab(
                                    spec,
                                    readTab(tabDelegate),
                                    readPeriod(periodDelegate),
                                    it,
                                    units,
                                    readEntered(enteredDelegate),
                                )
                            }
                        },
                        disabled = readPage(pageDelegate) == null,
                    ),
                ),
                summary = "PDF: the whole period, up to its first 1000 rows. CSV: the rows on this page.",
            ),
        ),
    )
}

// Header row: the tab's title, a spacer, then the period navigator and the controls.
@Composable
private fun FlowRowScope.flowHeader(
    spec: DayBookSpec,
    navigator: @Composable (Modifier) -> Unit,
    controls: @Composable () -> Unit,
) {
    // In the flowing header the weighted spacer takes the spare width on the title's line, pushing
    // the navigator and controls to its end.
    Text(
        text = spec.label,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(end = 8.dp),
    )
    Spacer(Modifier.weight(1f))
    navigator(Modifier)
    controls()
}

/**
 * Changing the basis and then restarting makes the read start again from the first page of the new
 * basis.
 */
private fun chooseDatedBy(basis: DatedBy, restart: () -> Unit, datedByDelegate: DayBookViewModel) {
    writeDatedBy(datedByDelegate, basis)
    restart()
}

@Composable
private fun datedByLabel(basis: DatedBy) {
    Text(text = basis.label)
}

/**
 * An empty value is the Everyone choice. The read turns it into a null creator.
 */
private fun setCreatedBy(restart: () -> Unit, createdByDelegate: DayBookViewModel, value: String) {
    writeCreatedBy(createdByDelegate, value)
    restart()
}

@Composable
private fun FlowRowScope.basisAndPersonFilters(
    people: List<DayBookPerson>,
    enteredState: DayBookViewModel,
    datedByState: DayBookViewModel,
    restart: () -> Unit,
    createdByState: DayBookViewModel,
) {
    // Dated-by: a basis filter; the ENTERED basis is offered only when
    // entered dates are available.
    Text("Dated by:", style = MaterialTheme.typography.bodyMedium)
    // The ENTERED basis is offered only while the entered view is on. Turning the view off also
    // moves a selected ENTERED basis back to DATE.
    DatedBy.entries
        .filter { it != DatedBy.ENTERED || readEntered(enteredState) }
        .forEach { basis ->
        FilterChip(
            selected = readDatedBy(datedByState) == basis,
            onClick = { chooseDatedBy(basis, restart, datedByState) },
            label = { datedByLabel(basis) },
        )
    }

    // Created-by: a person or "Everyone", shown only when there are people.
    Spacer(Modifier.width(16.dp))
    // With no people, whether unread or none, there is no selector. The Everyone option's empty
    // value leaves the read unfiltered by creator.
    if (people.isNotEmpty()) {
        val value = createdByOf(createdByState)
        SelectField(
            label = "Created By",
            value = value,
            options = listOf(SelectOption("", "Everyone")) +
                people.map { SelectOption(it.pid, it.name) },
            onSelect = { setCreatedBy(restart, createdByState, it) },
            modifier = Modifier.width(220.dp),
        )
    }
}

/** The tab chips — one chip per tab; selecting one restarts the load. */
@Composable
private fun FlowRowScope.tabChips(
    spec: DayBookSpec,
    tabState: DayBookViewModel,
    restart: () -> Unit,
) {
    // Tabs are stored and matched by label, so two tabs sharing a label would both show as
    // selected.
    spec.tabs.forEach { tab ->
        FilterChip(
            selected = readTab(tabState) == tab.label,
            onClick = {
                setTabLabel(tabState, tab.label)
                restart()
            },
            label = { Text(tab.label) },
        )
    }
}

/** The figure strip — each figure's label above its formatted value. */
@Composable
private fun FlowRowScope.figureStrip(
    shown: DayBookPage,
) {
    // Each figure gets its own column, with its label above its value, and the FlowRow wraps them
    // when the width runs out.
    shown.strip.forEach { figure ->
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = figure.label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = figureText(figure),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** The plural label of a kind. */
private fun pluralText(kind: String): CharSequence = plural(kind)

/**
 * Names the step by the unit's display label, where PeriodNavigator uses the enum name instead.
 */
private fun SemanticsPropertyReceiver.previousStepDescription(period: Period) {
    contentDescription = "Previous ${period.unit.label}"
}

private fun SemanticsPropertyReceiver.nextStepDescription(period: Period) {
    contentDescription = "Next ${period.unit.label}"
}

/**
 * Both change handlers pass the typed text straight to the field's state with no parsing;
 * CustomRangeDialog parses it again on the next recomposition.
 */
private fun onFromChanged(from: MutableState<String>, value: String) =
    setFromValue(from, value)

private fun onToChanged(to: MutableState<String>, value: String) =
    setToValue(to, value)

// Surface of the custom period dialog: the from and to date boxes, the
// range hint or validation message, and the cancel and apply buttons.
@Composable
private fun CustomRangeContent(
    problem: String?,
    max: DayBookSpan,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    fromState: MutableState<String>,
    toState: MutableState<String>,
    onCancel: () -> Unit,
    onApply: () -> Unit,
) {
    // The surface takes its shape, colour and elevation from AlertDialogDefaults, so the custom
    // dialog looks like a standard alert.
    Surface(
        modifier = Modifier
            .padding(8.dp)
            .widthIn(min = 280.dp, max = 400.dp),
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        tonalElevation = AlertDialogDefaults.TonalElevation,
    ) {
        // The column scrolls so the buttons stay reachable on short windows.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Custom period",
                modifier = Modifier.padding(horizontal = 20.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
            // Each keystroke writes to the state the dialog owns, which recomposes
            // CustomRangeDialog and re-checks the range.
            DateBox("From", fromState.value) { fromState.value = it }
            DateBox("To", toState.value) { toState.value = it }
            // With no problem the line states the maximum span. A problem shows in the error
            // colour only once both dates parse; while either date is unreadable its hint stays
            // muted.
            Text(
                text = problem ?: "At most ${max.label} at once.",
                modifier = Modifier.padding(horizontal = 20.dp),
                // Only flag the problem as an error once both dates parse.
                color = if (problem != null && fromDate != null && toDate != null) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                TextButton(onClick = onCancel, modifier = Modifier.shortcut(onCancel, action = ShortcutAction.CANCEL)) { Text("Cancel") }
                // Apply and its shortcut are both given the same condition, no problem, so a range
                // that fails a check cannot be applied.
                Button(onClick = onApply, modifier = Modifier.shortcut(onApply, enabled = problem == null), enabled = problem == null) { Text("Apply") }
            }
        }
    }
}

package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.composite.ReportRunner
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.menu.lucide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

// Lucide icon drawings used by the period controls.
private val CalendarClock = lucide {
    path("M21 7.5V6a2 2 0 0 0-2-2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h3.5")
    path("M16 2v4")
    path("M8 2v4")
    path("M3 10h5")
    path("M17.5 17.5 16 16.3V14")
    circle(16f, 16f, 6f)
}

private val ChevronRight = lucide {
    path("m9 18 6-6-6-6")
}

private val ChevronLeft = lucide {
    path("m15 18-6-6 6-6")
}

private val ChevronDown = lucide {
    path("m6 9 6 6 6-6")
}

// Applies a custom range picked in the date dialog and closes the dialog.
private fun applyCustomRange(
    restart: () -> Unit,
    periodDelegate: DayBookViewModel,
    askingDelegate: MutableState<Boolean>,
    from: LocalDate,
    to: LocalDate,
) {
    // The range is stored before restart() so the reload sees it, and the dialog closes only after
    // both.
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
    val period = readPeriod(periodDelegate)
    // Reads the period again when invoked instead of using the captured value, so each step starts
    // from whatever is stored at click time.
    val onStep: (Int) -> Unit = {
        writePeriod(periodDelegate, readPeriod(periodDelegate).step(it))
        restart()
    }
    // Remembered per state object, so recomposition keeps passing the same lambda instance.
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
    val onToday: () -> Unit = {
        writePeriod(periodDelegate, readPeriod(periodDelegate).around(today))
        restart()
    }
    // Disabled while the shown period already holds today.
    OutlinedButton(
        onClick = onToday,
        enabled = !readPeriod(periodDelegate).holds(today),
        contentPadding =
            if (phone) PaddingValues(horizontal = 8.dp) else ButtonDefaults.ContentPadding,
    ) { Text("Today") }
    // Option values are the enum names, so valueOf below maps a picked value back to its unit.
    val unitOptions = PeriodUnit.entries.map { SelectOption(it.name, it.label) }
    // "CUSTOM" must match PeriodUnit.CUSTOM.name. Picking it only opens the date dialog; the
    // period changes when a range is applied there.
    val onSelectUnit: (String) -> Unit = { value: String ->
        if (value == "CUSTOM") {
            writeAsking(askingDelegate, true)
        } else {
            // Switching unit keeps the current anchor, so the new period is built around the same
            // date.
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
    MoreMenu(
        items = listOf(
            MoreItem(
                label = "Entered dates",
                checked = readEntered(enteredDelegate),
                onClick = {
                    writeEntered(enteredDelegate, !readEntered(enteredDelegate))
                    // Turning the entered view off moves an entered-date basis back to the date.
                    if (!readEntered(enteredDelegate) &&
                        readDatedBy(datedByDelegate) == DatedBy.ENTERED
                    ) {
                        // The reload runs only when the basis actually changes; toggling the view
                        // otherwise leaves the data as loaded.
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
                        onClick = {
                            writePrinting(printingDelegate, true)
                            scope.launch {
                                // Printing is set to true before the launch, so the PDF item is
                                // already disabled while the export runs.
                                exportPdf(
                                    reports, spec, tabDelegate, periodDelegate, datedByDelegate,
                                    createdByDelegate, errorDelegate, printingDelegate,
                                )
                            }
                        },
                        disabled = readPrinting(printingDelegate),
                    ),
                    MoreItem(
                        label = "CSV",
                        onClick = {
                            readPage(pageDelegate)?.let {
                                // The null check also guards the click, besides the disabled flag;
                                // CSV covers only the loaded page.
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
                hint = "PDF: the whole period, up to its first 1000 rows. CSV: the rows on this page.",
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
    Text(
        text = spec.label,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(end = 8.dp),
    )
    // The weighted spacer takes the free width, pushing the navigator and controls to the end of
    // the row.
    Spacer(Modifier.weight(1f))
    navigator(Modifier)
    controls()
}

/**
 * The basis is written before restart() so the reload uses it.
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
 * The value is written before restart() so the reload filters by it.
 */
private fun setCreatedBy(restart: () -> Unit, createdByDelegate: DayBookViewModel, value: String) {
    writeCreatedBy(createdByDelegate, value)
    restart()
}

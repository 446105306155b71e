package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.data.csvBytes
import com.dratetor.gen2.ui.data.exportFilename
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.platform.saveFile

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
 * A table cell that takes a share of the row width by weight. Each cell is one line, ellipsized,
 * so rows keep the same height. A true end value aligns the text to the end.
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
 * Turns a status code into a label, so "ON_HOLD" becomes "On hold"; a null status gives an empty
 * string.
 */
private fun statusText(row: DayBookRow): String =
    row.status?.lowercase()?.replace('_', ' ')?.let {
        it.replaceFirstChar { c -> c.uppercase() }
    }.orEmpty()

/**
 * A null amount gives an empty string even when money is set; otherwise the money value follows
 * the amount after one space.
 */
private fun amountText(row: DayBookRow): String =
    row.amount?.let { "${it.formatMoney(digits = 2)}${row.money?.let { direction -> " $direction" }.orEmpty()}" }.orEmpty()

/**
 * Shows "—" only when both parts are null. If only one is present it stands alone with no
 * separator; with both, a count of 3 and an amount give "3 · <amount>". Unit amounts use no
 * decimals and money amounts use two.
 */
private fun figureText(figure: DayBookFigure): String {
    if (figure.count == null && figure.amount == null) return "—"
    val amount =
        figure.amount?.let {
            if (figure.units) "${it.formatMoney(digits = 0)} units" else it.formatMoney(digits = 2)
        }
    return listOfNotNull(figure.count?.toString(), amount).joinToString(" · ")
}

/**
 * A kind that already ends in "s" is returned unchanged.
 */
private fun plural(kind: String): String = if (kind.endsWith("s")) kind else "${kind}s"

private fun exportTab(
    spec: DayBookSpec,
    tab: String,
    period: Period,
    page: DayBookPage,
    units: Boolean,
    entered: Boolean,
) {
    // Units and Entered are added here under the same flags as their values in each row, so header
    // and cells stay in the same order.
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
    // The file name is built from the spec label, the tab and the period start.
    saveFile("${spec.label} $tab ${period.from}".exportFilename("csv"), "text/csv", csvBytes(columns, rows))
}

private fun MutableState<Boolean>.getPrinting() = value

private fun MutableState<Boolean>.setPrinting(value: Boolean) {
    this.value = value
}

private fun State<Session>.getSession() = value

private fun DayBookViewModel.getTab() = tab

private fun DayBookViewModel.setTab(tab: String) {
    this.tab = tab
}

private fun DayBookViewModel.getPeriod() = period

private fun DayBookViewModel.setPeriod(period: Period) {
    this.period = period
}

private fun DayBookViewModel.getDatedBy() = datedBy

private fun DayBookViewModel.setDatedBy(by: DatedBy) {
    datedBy = by
}

private fun DayBookViewModel.getEntered() = entered

private fun DayBookViewModel.setEntered(entered: Boolean) {
    this.entered = entered
}

private fun DayBookViewModel.getCreatedBy() = createdBy

private fun DayBookViewModel.setCreatedBy(createdBy: String) {
    this.createdBy = createdBy
}

private fun DayBookViewModel.getOffset() = offset

private fun DayBookViewModel.setOffset(offset: Int) {
    this.offset = offset
}

private fun DayBookViewModel.getPage() = page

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

private fun MutableState<Boolean>.setAsking(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.getFrom() = value

private fun MutableState<String>.setFrom(value: String) {
    this.value = value
}

private fun MutableState<String>.getTo() = value

private fun MutableState<String>.setTo(value: String) {
    this.value = value
}

@Composable
private fun DateBox(label: String, value: String, onValue: (String) -> Unit) {
    // A compact date field spanning the full width.
    DateField(
        label,
        value,
        onValue,
        DateKind.DATE,
        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        role = ShortcutRole.TEXT,
        compact = true,
    )
}

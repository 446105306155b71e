/*
 * Builds report download links and filenames, and asks the user for the date range a report
 * covers. reportUrl joins the encoded path with a query holding the format and optional bounds,
 * and filenameOf picks a safe download name from a Content-Disposition header. monthSoFar supplies
 * a default range, and rangeProblem checks a range and returns one message for the first rule it
 * breaks. ReportRangeDialog keeps the two typed dates as its own state and re-checks them on each
 * recomposition. The resulting message gates both the Run button and its shortcut, and it marks
 * the To field when the dates are out of order.
 */
package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.format.wallClock
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.percentEncoded
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.serverUrl

/** A calendar day written as `yyyy-mm-dd`. */
private val DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")

/** The document a report link fetches: `reports/{code}/{rowId}` on the
 *  server, in the format the caller chose, narrowed to `[from, to]` when
 *  a range is given. */
fun reportUrl(
    code: String,
    rowId: String,
    format: String,
    range: ReportRange? = null,
): String {
    // With no range this is empty, so only the format follows the question mark; otherwise each
    // bound goes through percentEncoded and is appended as its own parameter.
    val period =
        if (range == null) {
            ""
        } else {
            "&from=${percentEncoded(range.from)}" +
                "&to=${percentEncoded(range.to)}"
        }
    // The query always opens with format, so period can start with an ampersand; format itself is
    // inserted without encoding.
    return serverUrl(
        "reports/${percentEncoded(code)}/${percentEncoded(rowId)}",
    ) + "?format=$format$period"
}

/** The filename a report downloads under: the one the server put in its
 *  `Content-Disposition`, unless it is missing, empty or holds a path
 *  separator; otherwise [code] in lower case with [format] as extension. */
fun filenameOf(
    disposition: String?,
    code: String,
    format: String,
): String {
    // Only a quoted filename matches. The match is trimmed, then dropped if it is empty or holds a
    // slash or backslash, so a blank quoted name falls back just like a missing header: code
    // "SALES" with format "csv" gives "sales.csv".
    val named =
        disposition
            ?.let { Regex("filename=\"([^\"]+)\"").find(it)?.groupValues?.get(1)?.trim() }
            ?.takeIf { it.isNotEmpty() && '/' !in it && '\\' !in it }
    return named ?: "${code.lowercase()}.$format"
}

/** From the first of the current month up to today, in [timeZone]. */
fun monthSoFar(
    timeZone: String?,
    at: Long,
): ReportRange {
    // A null zone reaches wallClock as an empty string.
    val today = wallClock(at, timeZone ?: "").date
    // take(8) keeps the year, month and trailing hyphen of a yyyy-mm-dd day, so appending "01"
    // gives the first of that month, and the range ends today.
    return ReportRange(today.take(8) + "01", today)
}

/** Why [range] can't be run, or null when it can. */
fun rangeProblem(range: ReportRange): String? =
    when {
        // From is checked first, so when both dates are malformed only the From message is
        // returned.
        !DAY.matches(range.from) -> "From: a date, yyyy-mm-dd."
        !DAY.matches(range.to) -> "To: a date, yyyy-mm-dd."
        // Both strings passed the fixed-width, zero-padded pattern, so comparing them as text
        // gives calendar order.
        range.to < range.from -> "Before From"
        else -> null
    }

/**
 * Asks for a date range and hands it to [onRun] once it is valid.
 */
@Composable
fun ReportRangeDialog(
    title: String,
    initial: ReportRange,
    onRun: (ReportRange) -> Unit,
    onCancel: () -> Unit,
) {
    // Remembered without keys, so the field text is seeded from initial once and is not reset if
    // initial changes while the dialog stays shown.
    var from by remember { mutableStateOf(initial.from) }
    var to by remember { mutableStateOf(initial.to) }
    // Trimming before the check lets surrounding spaces pass validation and keeps them out of the
    // range handed to onRun.
    val range = ReportRange(from.trim(), to.trim())
    val problem = rangeProblem(range)
    // run checks problem again itself, so it never calls onRun with an invalid range even if
    // triggered while disabled.
    val run = remember(problem, onRun, range) { { if (problem == null) onRun(range) } }
    AppDialog(onCancel) {
        CoversPage()
        ShortcutLayer {
            // The width stays between 280 and 444 dp, and shape, colour and elevation come from
            // the alert dialog defaults.
            Surface(
                modifier = Modifier.widthIn(280.dp, 444.dp),
                shape = AlertDialogDefaults.shape,
                color = AlertDialogDefaults.containerColor,
                tonalElevation = AlertDialogDefaults.TonalElevation,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(title, style = MaterialTheme.typography.headlineSmall)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        DateField(
                            label = "From",
                            value = from,
                            onValue = { from = it },
                            kind = DateKind.DATE,
                            modifier = Modifier.weight(1f),
                            required = true,
                        )
                        // Only the To field shows the ordering problem.
                        val before = problem == "Before From"
                        // before matches rangeProblem's exact message text, so changing that
                        // string in one place without the other stops the To field from showing
                        // the error.
                        DateField(
                            label = "To",
                            value = to,
                            onValue = { to = it },
                            kind = DateKind.DATE,
                            modifier = Modifier.weight(1f),
                            error = if (before) "Before From" else null,
                            required = true,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both the click and the CANCEL shortcut call the same onCancel that
                        // AppDialog receives.
                        TextButton(
                            onClick = onCancel,
                            modifier = Modifier.shortcut(onCancel, action = ShortcutAction.CANCEL),
                        ) {
                            Text("Cancel")
                        }
                        // The same problem == null flag enables both the button and its shortcut.
                        Button(
                            onClick = run,
                            modifier = Modifier.shortcut(run, enabled = problem == null),
                            enabled = problem == null,
                        ) {
                            Text("Run")
                        }
                    }
                }
            }
        }
    }
}

package com.dratetor.gen2.ui.daybook

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.composite.ReportRunner

import java.util.concurrent.CancellationException

/** Opens the Day Book PDF for the current selections through [reports].
 *  [printingState] is cleared when the run ends; [errorState] surfaces a failed run. */
internal suspend fun printDayBook(
    reports: ReportRunner, spec: DayBookSpec, tabState: DayBookViewModel,
    periodState: DayBookViewModel, datedByState: DayBookViewModel, createdByState: DayBookViewModel,
    errorState: DayBookViewModel, printingState: MutableState<Boolean>,
) {
    try {
        // An empty created-by selection is passed as null.
        val url = dayBookPdfUrl(
            spec, tab = tabState.tab, period = periodState.period,
            datedBy = datedByState.datedBy, createdBy = createdByState.createdBy.ifEmpty { null },
        )
        reports.open(url, "day-book.pdf")
        errorState.error = null
    } catch (error: CancellationException) {
        // Rethrown before the general catch so that cancelling the coroutine is not reported as a
        // print error.
        throw error
    } catch (error: Exception) {
        errorState.error = error.message ?: "The Day Book could not be printed."
    } finally {
        // Runs after success, failure and cancellation alike.
        printingState.value = false
    }
}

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
            spec, tab = tabState.value, period = periodState.value,
            by = datedByState.value, createdBy = createdByState.value.ifEmpty { null },
        )
        reports.open(url, "day-book.pdf")
        errorState.value = null
    } catch (error: CancellationException) {
        // Rethrown before the general catch so that cancelling the coroutine is not reported as a
        // print error.
        throw error
    } catch (error: Exception) {
        errorState.value = error.message ?: "The Day Book could not be printed."
    } finally {
        // Runs after success, failure and cancellation alike.
        printingState.value = false
    }
}

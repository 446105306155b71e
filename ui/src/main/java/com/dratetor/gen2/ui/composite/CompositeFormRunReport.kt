package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.data.ServerException

/** Runs [report] on [rowId]; a server failure is shown through [notices]. */
internal suspend fun runCompositeReport(reports: ReportRunner, report: CompositeReport, rowId: String, range: ReportRange?, notices: Notices?) {
    // Only ServerException is caught; with notices null it is dropped without being shown.
    try {
        reports.run(report.code, rowId, report.format, range)
    } catch (failure: ServerException) {
        notices?.show(failure.message.orEmpty())
    }
}

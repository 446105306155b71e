package com.dratetor.gen2.ui.composite

/** A from/to range passed to a report. */
data class ReportRange(val from: String, val to: String)

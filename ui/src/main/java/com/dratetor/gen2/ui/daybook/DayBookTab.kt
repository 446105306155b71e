package com.dratetor.gen2.ui.daybook

/** One day book tab: its label and whether it shows units. */
data class DayBookTab(val label: String, val units: Boolean = false)

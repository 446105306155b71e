package com.dratetor.gen2.ui.daybook

/** The coarser units step by whole calendar spans, so "Week" on a Wednesday
 *  steps from Monday to Monday and arrives at one. [CUSTOM] steps by its own
 *  length, the way the units above step by theirs. */
enum class PeriodUnit(val label: String) { DAY("Day"), WEEK("Week"), MONTH("Month"), CUSTOM("Custom") }

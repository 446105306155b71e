/*
 * Picks the unit a day book's first period uses, from its spec.
 */
@file:JvmName("DayBookViewModelKt")

package com.dratetor.gen2.ui.daybook

/**
 * Any value but "week" or "month" opens on a single day.
 */
fun openingUnit(spec: DayBookSpec): PeriodUnit =
    when (spec.opens) {
        "week" -> PeriodUnit.WEEK
        "month" -> PeriodUnit.MONTH
        else -> PeriodUnit.DAY
    }

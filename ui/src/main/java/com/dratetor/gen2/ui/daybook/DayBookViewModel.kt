package com.dratetor.gen2.ui.daybook

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import kotlinx.datetime.LocalDate

/**
 * Navigation state for the day books: which tab, which period, and how rows are
 * dated, along with the page last loaded for them.
 */
class DayBookViewModel(spec: DayBookSpec, today: LocalDate) : ViewModel() {
    /**
     * first() throws on an empty list, so a spec needs at least one tab.
     */
    var tab by mutableStateOf(spec.tabs.first().label)
    var period by mutableStateOf(Period(openingUnit(spec), today))
    var datedBy by mutableStateOf(DatedBy.DATE)
    var entered by mutableStateOf(false)
    var createdBy by mutableStateOf("")
    var offset by mutableStateOf(0)
    var page by mutableStateOf<DayBookPage?>(null)

    /** The question the page on screen answers. */
    var answered by mutableStateOf<DayBookQuestion?>(null)
    var error by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
    /**
     * A plain field, not Compose state: changing it triggers no recomposition.
     */
    var reads = 0

    var cancelledOpen by mutableStateOf(false)
    var people by mutableStateOf<List<DayBookPerson>?>(null)

    /**
     * Offset counts too, so a changed offset alone makes the shown page stale during a load.
     */
    val question: DayBookQuestion
        get() = DayBookQuestion(tab, period, datedBy, createdBy, offset)

    /** A load is running and the page on screen answers a different question. */
    val stale: Boolean
        get() = loading && page != null && answered != question
}

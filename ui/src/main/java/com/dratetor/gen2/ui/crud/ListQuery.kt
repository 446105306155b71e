package com.dratetor.gen2.ui.crud

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Everything that defines the list's question, as the user last asked it. */
data class ListQuery(
    val term: String = "",
    val matchExact: Boolean = false,
    val sorts: List<SortEntry> = emptyList(),
    val filters: List<FilterEntry> = emptyList(),
    val page: Int = 0,
    val pageSize: Int = 25,
) {
    /** The question as a comparable unit: the trimmed term, match mode, sorts and filters, without paging. */
    val question get() = listOf(term.trim(), matchExact, sorts, filters)
}

/*
 * The pure query model behind the list toolbar — page size, sort clicks, filter
 * chips, quick-filter tokens — and the transformations that turn it into a
 * search request or apply it to rows locally.
 */

/** Selectable rows-per-page values in the footer. */
val ROWS_PER_PAGE = listOf(10, 25, 50, 100)

/**
 * One click in a column header's tri-state cycle: the first click adds the
 * column ascending, the second flips it to descending, the third removes the
 * column from the sort. Other sorted columns keep their place.
 */
fun cycleSort(sorts: List<SortEntry>, column: String): List<SortEntry> {
    val existing = sorts.firstOrNull { it.column == column }
    return when {
        existing == null -> sorts + SortEntry(column)
        // Mapping in place keeps the column's priority among the other sorts.
        !existing.descending -> sorts.map { if (it.column == column) SortEntry(column, true) else it }
        else -> sorts.filterNot { it.column == column }
    }
}

/**
 * Appends a chip. An `EQ` chip is skipped when an identical one is already
 * present, so several values of the same column may stack. Any other chip
 * replaces the chip with the same column and operator.
 */
fun addFilter(filters: List<FilterEntry>, entry: FilterEntry): List<FilterEntry> =
    if (entry.operator == FilterOp.EQ) {
        if (entry in filters) filters else filters + entry
    } else {
        filters.filterNot { it.column == entry.column && it.operator == entry.operator } + entry
    }

/** Chips grouped by column, in order of first appearance. */
fun filterGroups(filters: List<FilterEntry>): Map<String, List<FilterEntry>> =
    filters.groupBy { it.column }

/**
 * The relative-day grammar a user can key into any date filter: `today`,
 * `today-7`, `today+3`, and so on. Anchored whole, so an accidental `today+x`
 * stays plain text.
 */
private val RELATIVE_DAY = Regex("^today(?:([+-])(\\d{1,4}))?$")

/** The stored shape of a minute-resolved filter value: `yyyy-MM-dd'T'HH:mm`. */
private val STORED_MINUTE = Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}$")

/** A day-only stored value, e.g. a resolved `today` token. */
private val STORED_DAY_ONLY = Regex("^\\d{4}-\\d{2}-\\d{2}$")

/**
 * Full-resolution form of a range bound on a date-time column. A day-only
 * value widens to the start of that day, or to its last millisecond for `LTE`;
 * a minute value under `LTE` widens to the end of that minute. Anything else,
 * and every value of a non-date-time column, passes unchanged.
 */
fun rangeBound(operator: FilterOp, value: String, dateTime: Boolean): String =
    when {
        !dateTime -> value
        // An `LTE` bound on a day becomes its last millisecond, so the whole day stays included
        // when values compare as text.
        STORED_DAY_ONLY.matches(value) ->
            if (operator == FilterOp.LTE) "${value}T23:59:59.999" else "${value}T00:00"
        operator == FilterOp.LTE && STORED_MINUTE.matches(value) -> "$value:59.999"
        else -> value
    }

/**
 * Turns [QuickFilter]s into filter chips: a relative-day token resolves against
 * [today], and a range bound on a `DATETIME` column is widened by [rangeBound].
 */
fun quickFilterEntries(
    filters: List<QuickFilter>,
    today: String,
    control: (column: String) -> Control,
): List<FilterEntry> =
    filters.fold(emptyList<FilterEntry>()) { entries, qf ->
        val relative = RELATIVE_DAY.matchEntire(qf.value)
        val value =
            if (relative == null) qf.value
            else {
                // A bare `today` leaves group 2 empty, so the offset is 0. `today-7` gives -7
                // days.
                val magnitude = relative.groupValues[2].toIntOrNull()
                val days =
                    magnitude?.let { if (relative.groupValues[1] == "-") -it else it }
                        ?: 0
                // `today` must be an ISO yyyy-MM-dd date, or parsing throws.
                LocalDate.parse(today).plus(days, DateTimeUnit.DAY).toString()
            }
        // Equality values are used as given; there is no range to widen.
        val widened =
            if (qf.operator == FilterOp.EQ) value
            else rangeBound(qf.operator, value, control(qf.column) == Control.DATETIME)
        // Chips are built through addFilter, so a later non-equality quick filter replaces an
        // earlier one with the same column and operator.
        addFilter(entries, FilterEntry(qf.column, widened, qf.operator))
    }

/**
 * Search body: the trimmed `searchTerm` when present, `matchExact`, `orderBy`
 * when any column has a sort key, `filters` when any column has a filter key,
 * the optional `linkedTo` parent link, and paging. Sorts and chips on columns
 * without the matching key are skipped.
 */
fun searchRequest(
    columns: List<ColumnSpec>,
    query: ListQuery,
    linkedTo: LinkedTo?,
    offset: Int,
    limit: Int,
): JsonObject {
    val byKey = columns.associateBy { it.key }
    return buildJsonObject {
        query.term.trim().takeIf { it.isNotEmpty() }?.let { put("searchTerm", it) }
        put("matchExact", query.matchExact)
        // The key is omitted when no column is sortable. Otherwise it is always sent, even as an
        // empty array.
        if (columns.any { it.sortKey != null }) {
            putJsonArray("orderBy") {
                query.sorts.forEach { chip ->
                    val column = byKey[chip.column] ?: return@forEach
                    val sortKey = column.sortKey ?: return@forEach
                    addJsonObject {
                        put("field", sortKey)
                        put("direction", if (chip.descending) "DESC" else "ASC")
                    }
                }
            }
        }
        // Same rule as orderBy: `filters` is present, possibly empty, whenever any column is
        // filterable.
        if (columns.any { it.filterKey != null }) {
            putJsonArray("filters") {
                query.filters.forEach { chip ->
                    val column = byKey[chip.column] ?: return@forEach
                    val filterKey = column.filterKey ?: return@forEach
                    addJsonObject {
                        put("field", filterKey)
                        put("value", chip.value)
                        // Only non-equality chips carry an operator.
                        if (chip.operator != FilterOp.EQ) put("operator", chip.operator.name)
                    }
                }
            }
        }
        linkedTo?.let {
            putJsonObject("linkedTo") {
                put("field", it.field)
                put("pid", it.pid)
            }
        }
        // Paging is always sent, whatever else the query holds.
        put("limit", limit)
        put("offset", offset)
    }
}

/**
 * The same search, filtering and sorting as [searchRequest] asks for, applied
 * locally to already-loaded rows.
 */
fun localRows(
    context: CellContext,
    columns: List<ColumnSpec>,
    rows: List<JsonObject>,
    query: ListQuery,
): List<JsonObject> {
    val byKey = columns.associateBy { it.key }
    val needle = query.term.trim()
    val searched =
        if (needle.isEmpty()) rows
        else
            rows.filter { row ->
                columns.any { column ->
                    val text = cellText(context, row, column)
                    // With matchExact the search is a case-sensitive substring match, not
                    // whole-cell equality.
                    if (query.matchExact) text.contains(needle) else text.contains(needle, ignoreCase = true)
                }
            }
    // Equality chips on the same column OR together; different columns AND.
    val equalities = query.filters.filter { it.operator == FilterOp.EQ }.groupBy { it.column }
    // Every range bound must hold.
    val ranges = query.filters.filter { it.operator != FilterOp.EQ }
    // Range bounds compare the raw JSON content, not the display text. They rely on ISO-style
    // values ordering correctly under naturalCompare.
    val filtered =
        searched.filter { row ->
            equalities.all { (column, values) ->
                val primitive = at(row, column) as? JsonPrimitive
                // A non-string boolean compares by its JSON literal; anything
                // else by the cell's display text.
                val value =
                    if (primitive != null && !primitive.isString &&
                        (primitive.content == "true" || primitive.content == "false")
                    ) primitive.content
                    else localCell(byKey, context, row, column)
                if (query.matchExact) values.any { value == it.value }
                else values.any { value.equals(it.value, ignoreCase = true) }
            }
        }.filter { row ->
            ranges.all { range ->
                // A null or empty cell satisfies no bound.
                val cell = (at(row, range.column) as? JsonPrimitive)
                    ?.takeIf { it !is JsonNull }?.content?.takeIf { it.isNotEmpty() }
                    ?: return@all false
                val order = naturalCompare(cell, range.value)
                if (range.operator == FilterOp.GTE) order >= 0 else order <= 0
            }
        }
    if (query.sorts.isEmpty()) return filtered
    return filtered.sortedWith { a, b ->
        var result = 0
        // Earlier sort entries take priority, and a tie falls through to the next one. sortedWith
        // is stable, so rows tied on every key keep their loaded order.
        for (sort in query.sorts) {
            val cmp =
                naturalCompare(
                    localCell(byKey, context, a, sort.column),
                    localCell(byKey, context, b, sort.column),
                )
            if (cmp != 0) {
                result = if (sort.descending) -cmp else cmp
                break
            }
        }
        result
    }
}

/**
 * Case-insensitive comparison that orders runs of digits by numeric value, so
 * `Episode 9` sorts before `Episode 10`. Leading zeros in a run are ignored.
 */
fun naturalCompare(a: String, b: String): Int {
    var i = 0
    var j = 0
    while (i < a.length && j < b.length) {
        val ca = a[i]
        val cb = b[j]
        if (ca.isDigit() && cb.isDigit()) {
            var ei = i
            while (ei < a.length && a[ei].isDigit()) ei++
            var ej = j
            while (ej < b.length && b[ej].isDigit()) ej++
            val na = a.substring(i, ei).trimStart('0')
            val nb = b.substring(j, ej).trimStart('0')
            // Numeric runs compare by length first, then digit by digit, so runs of any length
            // never overflow. For example, "007" against "10" compares "7" with "10" and returns
            // negative.
            if (na.length != nb.length) return na.length - nb.length
            // For digit strings of equal length, character order matches numeric order.
            val byValue = na.compareTo(nb)
            if (byValue != 0) return byValue
            i = ei
            j = ej
        } else {
            // Lowercasing each side makes letters case-insensitive, while other characters keep
            // their code order.
            val byChar = ca.lowercaseChar().compareTo(cb.lowercaseChar())
            if (byChar != 0) return byChar
            i++
            j++
        }
    }
    // A string that runs out first sorts first. Remaining lengths are used rather than total
    // lengths because a run like "007" moves i further than "7" moves j, so "a007" and "a7"
    // compare equal.
    return (a.length - i) - (b.length - j)
}

/**
 * A cell's text: the column's cell text when the column is known, otherwise
 * the display text of the raw value at that key.
 */
private fun localCell(
    byKey: Map<String, ColumnSpec>,
    context: CellContext,
    row: JsonObject,
    column: String,
): String =
    byKey[column]?.let { cellText(context, row, it) }
        ?: displayText(at(row, column))

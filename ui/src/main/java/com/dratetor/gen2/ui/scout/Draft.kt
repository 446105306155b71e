/*
 * Immutable query draft holding the table, included and selected columns, WHERE conditions,
 * optional summarising with groups and measures, ordering, and page size; every field has a
 * default.
 */
package com.dratetor.gen2.ui.scout

data class Draft(
    val table: String = "",
    val include: List<String> = emptyList(),
    val columns: List<String> = emptyList(),
    val where: List<Condition> = emptyList(),
    val summarise: Boolean = false,
    val groupBy: List<Group> = emptyList(),
    val measures: List<Measure> = emptyList(),
    val orderBy: List<Order> = emptyList(),
    /** Results per page; defaults to 25. */
    val pageSize: Int = DEFAULT_PAGE_SIZE,
)

package com.dratetor.gen2.ui.crud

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

package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject

/** Everything the list renders: the question asked, the page fetched, and whether the filters are open. */
data class ListUiState(
    val query: ListQuery = ListQuery(),
    val rows: List<JsonObject> = emptyList(),
    val totalRows: Int = 0,
    val shown: List<ColumnSpec> = emptyList(),
    val loading: Boolean = false,
    val message: String? = null,
    val filtersOpen: Boolean = false,
) {
    val page get() = query.page
    val pageSize get() = query.pageSize
    /**
     * Ceiling division; zero rows still gives one page. 51 rows at 25 each: (51 + 24) / 25 = 3.
     */
    val pageCount get() = if (totalRows == 0) 1 else (totalRows + pageSize - 1) / pageSize
}

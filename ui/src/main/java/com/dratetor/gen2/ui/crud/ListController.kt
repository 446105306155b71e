package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Quiet period between the last keystroke and the search it finally runs. */
private const val SEARCH_DEBOUNCE_MS = 300L

/**
 * Owns the list screen's state. In server-paged mode every page is fetched through a search
 * request; otherwise the whole list is loaded once and filtered, sorted and paged locally.
 */
class ListController internal constructor(
    val spec: EntitySpec,
    val columns: List<ColumnSpec>,
    private val document: String?,
    private val linkedTo: LinkedTo?,
    private val repository: EntityRepository,
    private val sessions: SessionStore,
    private val scope: CoroutineScope,
    val context: CellContext,
    /** Optional source of all rows; when set, the list is always filtered locally. */
    private val readAll: (suspend () -> List<JsonObject>)? = null,
    initial: ListQuery = ListQuery(),
) {
    /**
     * Smart-hide columns start hidden until the first loaded page decides whether to show them.
     */
    private val state = MutableStateFlow(
        ListUiState(query = initial, shown = columns.filterNot { it.smartHide }),
    )
    val uiState: StateFlow<ListUiState> = state.asStateFlow()
    private var whole: List<JsonObject>? = null
    // Computes which columns are shown for each loaded page.
    private val latch = SmartHideLatch()
    private var loading: Job? = null

    // Server-paged only with a search field, a document and no readAll source.
    val serverPaged: Boolean = readAll == null && spec.searchField != null && document != null
    fun sortable(column: ColumnSpec): Boolean =
        if (serverPaged) column.sortKey != null else column.parts == null
    fun filterable(column: ColumnSpec): Boolean =
        if (serverPaged) column.filterKey != null else column.parts == null
    fun controlOf(column: String): Control? =
        if (columns.firstOrNull { it.key == column }?.parts != null) null
        else context.fieldAt(column)?.control

    /** Drops the cached rows and loads again. */
    fun reload() {
        // Clearing the cache forces client mode to fetch the full list again.
        whole = null
        load()
    }

    // ── Searching ──────────────────────────────────────────────────────────────────────────
    fun onTerm(term: String) {
        // The state is updated directly instead of through ask, so typing waits 300 ms before
        // loading.
        state.update { it.copy(query = it.query.copy(term = term, page = 0)) }
        load(debounceMs = SEARCH_DEBOUNCE_MS)
    }

    fun onMatchExact(exact: Boolean) = ask { it.copy(matchExact = exact, page = 0) }

    // ── Sorting ────────────────────────────────────────────────────────────────────────────
    fun onSort(column: ColumnSpec) {
        if (!sortable(column)) return
        ask { it.copy(sorts = cycleSort(it.sorts, column.key), page = 0) }
    }

    fun removeSort(column: String) = ask { it.copy(sorts = it.sorts.filterNot { s -> s.column == column }, page = 0) }
    fun clearSorts() = ask { it.copy(sorts = emptyList(), page = 0) }

    // ── Filters ────────────────────────────────────────────────────────────────────────────
    fun addFilter(column: String, value: String) {
        // An empty column or value is ignored, so no blank filter is ever added.
        if (column.isEmpty() || value.isEmpty()) return
        ask { it.copy(filters = addFilter(it.filters, FilterEntry(column, value)), page = 0) }
    }

    fun toggleFilter(column: String, value: String) {
        val entry = FilterEntry(column, value)
        ask {
            it.copy(
                filters = if (entry in it.filters) it.filters - entry else addFilter(it.filters, entry),
                page = 0,
            )
        }
    }

    /** Bound editor: empty value clears the side; last edit per side wins. */
    fun setBound(column: String, operator: FilterOp, value: String, dateTime: Boolean) = ask { query ->
        val kept = query.filters.filterNot { it.column == column && it.operator == operator }
        query.copy(
            filters = if (value.isEmpty()) kept else kept + FilterEntry(column, rangeBound(operator, value, dateTime), operator),
            page = 0,
        )
    }

    fun removeFilter(entry: FilterEntry) = ask { it.copy(filters = it.filters - entry, page = 0) }
    fun removeFilter(column: String) = ask { query ->
        query.copy(filters = query.filters.filterNot { it.column == column }, page = 0)
    }
    fun clearFilters() = ask { it.copy(filters = emptyList(), page = 0) }

    // ── Paging ─────────────────────────────────────────────────────────────────────────────
    fun onPage(page: Int) = ask { it.copy(page = page.coerceIn(0, this.state.value.pageCount - 1)) }

    /**
     * Page 0 is used because the old page number may not exist at the new size.
     */
    fun onPageSize(size: Int) = ask { it.copy(page = 0, pageSize = size) }

    /** Opens or closes the filters. */
    fun toggleFilters() {
        state.update { it.copy(filtersOpen = !it.filtersOpen) }
    }

    /**
     * An export request is only offered in server-paged mode while neither a linked origin
     * nor a readAll source shapes the query.
     */
    val linked: Boolean get() = linkedTo != null || readAll != null
    fun exportRequest(): JsonObject? =
        if (serverPaged && !linked)
            searchRequest(columns, state.value.query, linkedTo, offset = 0, limit = 0).let {
                // With limit and offset removed, the request describes the whole result rather
                // than a single page.
                JsonObject(it - "limit" - "offset")
            }
        else null

    /** Rows for the current query, capped at [cap] rows. Does not touch the screen state. */
    suspend fun exportRows(cap: Int): List<JsonObject> {
        val now = state.value
        return if (serverPaged) {
            val request = searchRequest(
                columns, now.query, linkedTo, offset = 0,
                limit = now.totalRows.coerceIn(1, cap),
            )
            repository.search(spec, checkNotNull(document), request).rows
        } else {
            // Before the first client-mode load there is no cached list, so nothing is exported.
            localRows(context, columns, whole ?: emptyList(), now.query).take(cap)
        }
    }

    /**
     * CSV export columns: the grid columns, widened by readable spec fields (other than
     * `lck` and `pid`) that are not in the grid but appear on at least one of [rows].
     */
    fun csvColumns(rows: List<JsonObject>): List<ColumnSpec> {
        val visible = columns.map { it.key }.toSet()
        val extra = spec.fields
            .filter { it.readable && it.name != "lck" && it.name != "pid" && it.name !in visible && rows.any { row -> row.containsKey(it.name) } }
            .map { ColumnSpec(it.name, it.label) }
        return columns + extra
    }

    private fun ask(change: (ListQuery) -> ListQuery) {
        state.update { it.copy(query = change(it.query)) }
        load()
    }

    /** Position of a row within the whole result: in server-paged mode further rows are
     *  fetched on demand; in client mode all matched row ids are known up front. */
    fun trail(index: Int): TrailPosition? {
        val now = state.value
        // Rows without a pid map to an empty string, so positions still line up with the rows.
        val pids = now.rows.map { it.pid() ?: "" }
        val pid = pids.getOrNull(index) ?: return null
        // This is the absolute offset of the page, for example page 3 with size 20 starts at 60.
        val start = now.page * now.pageSize
        val trail = if (serverPaged) {
            val query = now.query
            RowTrail(now.totalRows, start, pids, now.pageSize) { offset, limit ->
                val request = searchRequest(columns, query, linkedTo, offset, limit)
                repository.search(spec, checkNotNull(document), request).rows.map { it.pid() ?: "" }
            }
        } else {
            val matched = localRows(context, columns, whole ?: emptyList(), now.query)
                .map { it.pid() ?: "" }
            // In client mode every matched id is already in the list, so the fetcher is never
            // needed.
            RowTrail(matched.size, 0, matched, now.pageSize) { _, _ -> emptyList() }
        }
        return TrailPosition(trail, start + index, pid)
    }

    private fun load(debounceMs: Long = 0) {
        // Cancelling the previous job means only the latest query's result reaches the state, so a
        // slow earlier response cannot overwrite a newer one.
        loading?.cancel()
        loading = scope.launch {
            if (debounceMs > 0) delay(debounceMs)
            state.update { it.copy(loading = true, message = null) }
            // The query is read after the debounce delay, so it includes every term typed during
            // the wait.
            val query = state.value.query
            try {
                val result = if (serverPaged) {
                    val request = searchRequest(
                        columns, query, linkedTo,
                        offset = query.page * query.pageSize,
                        limit = query.pageSize,
                    )
                    repository.search(spec, checkNotNull(document), request)
                } else {
                    // Client mode: load the whole list once, then filter and page it locally.
                    val all = whole ?: (readAll?.invoke()
                        ?: repository.all(spec, document ?: spec.documents.list.orEmpty(), sessions.session.value?.tenantCode))
                        .also { whole = it }
                    val matched = localRows(context, columns, all, query)
                    // Local paging, for example page 2 with size 25, skips 50 matches and keeps
                    // the next 25. totalRows counts every match, not just this page.
                    Page(matched.drop(query.page * query.pageSize).take(query.pageSize), matched.size)
                }
                val shown = latch.shown(context, columns, query.question, result.rows)
                state.update { it.copy(rows = result.rows, totalRows = result.totalRows, shown = shown, loading = false) }
                // If the current page lies past the last page, clamp to the last page and refetch.
                val lastPage = state.value.pageCount - 1
                // onPage goes through ask, which starts a second load for the clamped page.
                if (query.page > lastPage) onPage(lastPage)
            } catch (e: ServerException) {
                state.update { it.copy(rows = emptyList(), loading = false, message = e.message) }
            }
        }
    }
}

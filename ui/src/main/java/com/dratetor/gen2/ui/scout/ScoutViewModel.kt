package com.dratetor.gen2.ui.scout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.platform.storeText
import com.dratetor.gen2.ui.platform.storedText
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Row cap for export: 10,000 over EXPORT_PAGE of 1,000 is ten full pages.
 */
const val SCOUT_EXPORT_ROW_CAP = 10_000
private const val EXPORT_PAGE = 1_000

/** Per-viewer, per-pid storage key for the collapse flag. */
fun collapsedKey(viewer: String, pid: String): String = "rpm.scout.collapsed:$viewer:$pid"

/**
 * Holds one scout: its draft, the results it shows and the saved definition beneath it.
 */
class ScoutViewModel(
    val catalogue: ScoutCatalogue,
    private val repository: ScoutRepository,
    val saved: String?,
    private val viewer: String,
    private val zone: String?,
) : ViewModel() {

    /** One entry per scout this viewer has open, keeping edits safe across navigation. */
    private val copyKey = "$viewer|${saved ?: "new"}"

    private val left = repository.workingCopies[copyKey]
    private val stateFlow = MutableStateFlow(
        left?.let {
            ScoutUiState(
                draft = it.draft,
                name = it.name,
                baseline = it.baseline,
                ran = it.ran,
                results = it.results,
                page = it.page,
                collapsed = it.collapsed,
            )
        } ?: ScoutUiState(loading = saved != null),
    )

    val state: StateFlow<ScoutUiState> = stateFlow.asStateFlow()

    private var retired = false

    /** Bumped on every run or restart, so only the latest answer lands on the state. */
    private var request = 0

    private var running: Job? = null

    init {
        // A working copy left under copyKey restores the screen as it was, so the saved scout is
        // fetched only when none exists.
        if (saved != null && left == null) viewModelScope.launch { load(saved) }
    }

    /**
     * Changes the state and, while the scout is still in this viewer's hands and loaded, mirrors
     * it onto the keyed copy - so leaving and coming back costs no work. A page that failed to
     * load has nothing honest to keep, so it is not kept.
     */
    private fun set(change: (ScoutUiState) -> ScoutUiState) {
        stateFlow.update(change)
        val now = stateFlow.value
        if (!retired && !now.loading && now.loadError == null) {
            repository.workingCopies[copyKey] = WorkingCopy(
                draft = now.draft, name = now.name, baseline = now.baseline, ran = now.ran,
                results = now.results, page = now.page, collapsed = now.collapsed,
            )
        }
    }

    private suspend fun load(pid: String) {
        val kept = try {
            repository.saved(pid)
        } catch (e: Exception) {
            set { it.copy(loading = false, loadError = e.message ?: "This scout could not be opened.") }
            return
        }
        if (kept == null) {
            set {
                it.copy(
                    loading = false,
                    loadError = "This scout is not one of yours, or it has been deleted.",
                )
            }
            return
        }
        // Any failure while parsing the definition is reported as unreadable, not thrown.
        val draft = runCatching { fromDefinition(kept.definition) }.getOrNull()
        if (draft == null) {
            set { it.copy(loading = false, loadError = "This scout could not be read.") }
            return
        }
        set {
            it.copy(
                loading = false,
                draft = draft,
                name = kept.name,
                baseline = toDefinition(draft),
                collapsed = storedText(collapsedKey(viewer, pid)) == "1",
            )
        }
        // A saved scout shows its first page as soon as it opens.
        run(toQuery(draft), draft.table, draft.summarise, page = 0, pageSize = draft.pageSize)
    }

    /** Any keystroke or toggle. */
    fun edit(draft: Draft) {
        set { it.copy(draft = draft) }
    }

    fun run(query: JsonObject, table: String, grouped: Boolean, page: Int, pageSize: Int) {
        request++
        val id = request
        set { it.copy(running = true, runError = null) }
        running = viewModelScope.launch {
            try {
                val found = repository.results(query, pageSize, page * pageSize, zone)
                // startOn and startAgain also bump request without launching, so a run still in
                // flight when the user starts over is dropped here.
                if (id == request) {
                    set {
                        it.copy(
                            running = false, ran = Ran(query, table, grouped),
                            results = found, page = page,
                        )
                    }
                }
            } catch (e: Exception) {
                if (id == request) {
                    // ran is left as it was, so paging retries the last query that succeeded.
                    set { it.copy(results = null, running = false, runError = e.message ?: "The scout could not run.") }
                }
            }
        }
    }

    /**
     * Runs exactly the selection on screen, unless it has a problem.
     */
    fun runDraft() {
        val now = stateFlow.value
        // A draft with a problem is silently not run.
        if (now.problem != null) return
        run(toQuery(now.draft), now.draft.table, now.draft.summarise, page = 0, pageSize = now.draft.pageSize)
    }

    fun page(page: Int) {
        val now = stateFlow.value
        val ran = now.ran ?: return
        // Pages reuse the query that last ran, so unrun edits to the draft never change the rows
        // being paged.
        run(ran.query, ran.table, ran.grouped, page, now.draft.pageSize)
    }

    fun pageSize(size: Int) {
        set { it.copy(draft = it.draft.copy(pageSize = size)) }
        // The page size is kept in the draft even when nothing has run. A rerun restarts at page 0
        // because the old offsets no longer match.
        val ran = stateFlow.value.ran ?: return
        run(ran.query, ran.table, ran.grouped, page = 0, pageSize = size)
    }

    fun worked() = stateFlow.value.draft.let { it.include.isNotEmpty() || it.where.isNotEmpty() || it.summarise }

    fun startOn(entity: String) {
        request++
        set {
            it.copy(
                draft = Draft(entity, columns = startingColumns(catalogue, entity), pageSize = it.draft.pageSize),
                results = null, ran = null, running = false, runError = null,
            )
        }
    }

    fun startAgain() {
        request++
        set {
            it.copy(
                draft = Draft(pageSize = it.draft.pageSize),
                results = null, ran = null, page = 0, running = false, runError = null,
            )
        }
    }

    fun toggleCollapsed() {
        set { it.copy(collapsed = !it.collapsed) }
        // Only saved scouts remember this. load reads "1" as collapsed and anything else as
        // expanded.
        saved?.let { storeText(collapsedKey(viewer, it), if (stateFlow.value.collapsed) "1" else null) }
    }

    /**
     * Stores the scout. When the save lands on a different scout than the one this screen
     * opened, the working copy is retired.
     */
    suspend fun keep(pid: String?, name: String, text: String): SavedScout {
        set { it.copy(busy = true) }
        try {
            val kept = repository.save(pid, name, text)
            // With saved null, any successful save lands here, so the "new" copy is dropped and
            // the next blank scout starts empty.
            if (kept.pid != saved) retire()
            set { it.copy(name = kept.name, baseline = text) }
            return kept
        } finally {
            // Runs even when save throws, so the screen never stays in saving; the exception still
            // reaches the caller.
            set { it.copy(busy = false) }
        }
    }

    suspend fun delete() {
        val pid = saved ?: return
        set { it.copy(busy = true) }
        try {
            repository.delete(pid)
            retire()
        } finally {
            set { it.copy(busy = false) }
        }
    }

    /**
     * Detaches the working copy, once its scout is no longer this one's to edit: the copy is
     * dropped and no longer mirrored.
     */
    private fun retire() {
        retired = true
        repository.workingCopies.remove(copyKey)
    }

    /** Rows for the exporter, fetched in pages of 1000 and capped at 10,000. */
    suspend fun exportRows(): List<ScoutResultRow> {
        val now = stateFlow.value
        val ran = now.ran ?: return emptyList()
        // The total comes from the last shown results, so with none yet it is 0 and nothing is
        // fetched.
        val total = minOf(now.results?.totalRows ?: 0, SCOUT_EXPORT_ROW_CAP)
        val rows = ArrayList<ScoutResultRow>()
        var offset = 0
        while (offset < total) {
            // For 2,500 rows this asks for 1000 at 0, 1000 at 1000 and 500 at 2000.
            val page = repository.results(ran.query, minOf(1000, total - offset), offset, zone)
            rows += page.rows
            offset += 1000
        }
        return rows
    }

    fun messageOf(e: Throwable): String = (e as? ServerException)?.message ?: e.message ?: "That did not work."
}

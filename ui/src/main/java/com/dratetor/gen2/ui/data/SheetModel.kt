package com.dratetor.gen2.ui.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The editing session behind one sheet: the cell values, which rows the user
 * may touch, row versions for Compose, and the paste and navigation rules.
 *
 * With [update] the sheet loads the rows of [data]; otherwise it starts with
 * [BLANK_ROWS] blank rows.
 */
class SheetModel(val data: SheetData, val update: Boolean) {

    val columns: List<SheetColumn> = data.columns

    /** Rows loaded from [data]; zero when not updating. */
    val loadedCount = if (update) data.rows.size else 0

    private val cells: MutableList<MutableList<String>> =
        if (update) {
            // Loaded rows are padded with "" or cut to the column count, so every cell row has
            // exactly columns.size entries.
            data.rows
                .map { row -> MutableList(columns.size) { i -> row.getOrElse(i) { "" } } }
                .toMutableList()
        } else {
            MutableList(BLANK_ROWS) { blankRow() }
        }

    /**
     * At least one row shows even when no rows are loaded, so cells can be shorter than rowCount.
     * That is why value() uses getOrNull and rowsToSend() takes the smaller size.
     */
    var rowCount by mutableIntStateOf(cells.size.coerceAtLeast(1))
        private set

    // One counter per row, bumped when a paste changes the row's cells, so the
    // grid knows to reread that row.
    val versions: SnapshotStateList<Int> = mutableStateListOf<Int>().apply { repeat(rowCount) { add(0) } }

    /** Where focus should move next. */
    var focusTarget by mutableStateOf<SheetCell?>(null)

    /** True once any cell has been set or pasted. */
    var edited = false
        private set

    private fun blankRow(): MutableList<String> = MutableList(columns.size) { "" }

    /** A loaded row that [SheetData.skipped] marks as skipped. */
    fun skipped(row: Int): Boolean = row < loadedCount && data.skipped?.getOrNull(row) == true

    /** A loaded, unskipped row: its key columns can't be edited. */
    fun keyHeld(row: Int): Boolean = row < loadedCount && !skipped(row)

    fun editable(row: Int, column: Int): Boolean {
        val col = columns.getOrNull(column) ?: return false
        if (col.readOnly) return false
        // Skipped loaded rows and added rows keep their key columns editable.
        if (keyHeld(row) && col.key) return false
        return true
    }

    fun value(row: Int, column: Int): String = cells.getOrNull(row)?.getOrNull(column) ?: ""

    fun set(row: Int, column: Int, value: String) {
        // This grows the backing cells only. rowCount and versions stay as they were.
        ensureRows(row + 1)
        cells[row][column] = value
        edited = true
    }

    private fun ensureRows(count: Int) {
        while (cells.size < count) cells.add(blankRow())
    }

    fun addRow() {
        ensureRows(rowCount + 1)
        versions.add(0)
        rowCount++
        val first = (0..<columns.size).firstOrNull { editable(rowCount - 1, it) } ?: 0
        focusTarget = SheetCell(rowCount - 1, first)
    }

    /**
     * Move the focus one cell in reading order from (row, column), skipping
     * cells that aren't editable. Moving before the first row stops; moving
     * past the last row adds a row, unless no column of a new row would be
     * editable.
     */
    fun move(row: Int, column: Int, step: Int) {
        var r = row
        var c = column
        while (true) {
            c += step
            if (c >= columns.size) { c = 0; r++ }
            else if (c < 0) { c = columns.size - 1; r-- }
            if (r < 0) return
            if (r >= rowCount) {
                // Int.MAX_VALUE is past every loaded row, so this asks whether a fresh row would
                // have any editable column. If every column is read-only, no row is added.
                if ((0..<columns.size).none { editable(Int.MAX_VALUE, it) }) return
                addRow()
                return
            }
            if (editable(r, c)) {
                focusTarget = SheetCell(r, c)
                return
            }
        }
    }

    /**
     * Move the focus one row at a time from (row, column), landing on the
     * first editable cell in that column. Stops at the top or bottom edge;
     * no rows are added.
     */
    fun moveVertically(row: Int, column: Int, step: Int) {
        var r = row + step
        while (r in 0..<rowCount) {
            if (editable(r, column)) {
                focusTarget = SheetCell(r, column)
                return
            }
            r += step
        }
    }

    /**
     * Apply a clipboard block at (row, column). When its first line has a
     * non-blank cell and every non-blank cell names a column, that line is a
     * header: it is dropped and each value lands in the column it names. A
     * read-only column takes either "Name" or "Name (Ignored)". Any other
     * paste lands from the focused cell onward. Cells that can't be edited
     * are skipped, and rows grow as needed. Returns a warning when the paste
     * holds more than [PASTE_ROWS] rows, or null otherwise.
     */
    fun paste(row: Int, column: Int, text: String): String? {
        var pasted = parseClipboard(text)
        // Read-only columns also match their header without the "(Ignored)" suffix.
        val byHeader = HashMap<String, Int>()
        columns.forEachIndexed { i, col ->
            byHeader[headerKey(col.header)] = i
            if (col.readOnly) {
                // For example, a read-only "Qty (Ignored)" also answers to "Qty".
                byHeader[headerKey(col.header.replace(Regex("\\s*\\(Ignored\\)$", RegexOption.IGNORE_CASE), ""))] = i
            }
        }
        val first = pasted.firstOrNull().orEmpty()
        // A first line that is entirely blank is never a header. Blank cells in a header are
        // allowed, and their values are dropped.
        val named = first.any { it.isNotBlank() } && first.all { it.isBlank() || byHeader.containsKey(headerKey(it)) }
        val target = if (named) first.map { if (it.isBlank()) null else byHeader[headerKey(it)] } else emptyList()
        if (named) pasted = pasted.drop(1)
        // The limit counts rows after the header is dropped, and it is checked before anything is
        // written, so an oversized paste changes nothing.
        if (pasted.size > PASTE_ROWS) {
            return "That paste holds ${grouped(pasted.size)} rows, and a sheet takes at most " +
                "${grouped(PASTE_ROWS)} at once. For more, save them as a CSV and upload it: " +
                "More \u2192 Import \u2192 Upload CSV\u2026."
        }
        // An empty paste leaves edited untouched.
        if (pasted.isEmpty()) return null
        ensureRows(row + pasted.size)
        pasted.forEachIndexed { i, values ->
            val r = row + i
            values.forEachIndexed { j, value ->
                val c = if (named) target.getOrNull(j) else column + j
                // With a positional paste, values past the last column are dropped.
                if (c != null && c < columns.size && editable(r, c)) {
                    cells[r][c] = value
                }
            }
        }
        edited = true
        // Versions must grow before they are bumped. Rows from row to row + pasted.size - 1 each
        // get one bump.
        while (versions.size < row + pasted.size) versions.add(0)
        minOf(row + pasted.size, versions.size).let { for (r in row..<it) versions[r]++ }
        if (row + pasted.size > rowCount) rowCount = row + pasted.size
        return null
    }

    /**
     * The rows a send carries. A loaded row goes when it is skipped or when
     * any of its values changed; an added row goes when any writable column
     * holds a non-blank value.
     */
    fun rowsToSend(): List<List<String>> {
        val out = ArrayList<List<String>>()
        for (r in 0..<minOf(rowCount, cells.size)) {
            val row = cells[r]
            if (r < loadedCount) {
                val before = data.rows[r]
                // Cells added by padding count as unchanged when they are still blank.
                if (skipped(r) || row.indices.any { row[it] != before.getOrElse(it) { "" } }) out.add(row.toList())
            } else {
                // Values only in read-only columns don't make an added row worth sending.
                if (row.indices.any { !columns[it].readOnly && row[it].isNotBlank() }) out.add(row.toList())
            }
        }
        return out
    }

    /**
     * Fill every column down: up to the last row holding a value, a blank cell that can be
     * edited takes the value of the cell above it.
     */
    fun fillDownAll() {
        val last = (0..<minOf(rowCount, cells.size)).lastOrNull { r -> cells[r].any { it.isNotBlank() } } ?: return
        for (r in 1..last) for (c in columns.indices) {
            if (cells[r][c].isBlank() && cells[r - 1][c].isNotBlank() && editable(r, c)) {
                cells[r][c] = cells[r - 1][c]
                edited = true
                versions[r]++
            }
        }
    }

    /** The column headers, in sheet order. */
    val headers: List<String>
        get() = columns.map { it.header }

    /** Width in characters from the header and the loaded values, clamped to 8..40. */
    fun width(column: Int): Int = (data.rows.fold(columns[column].header.length + 3) { most, row ->
        maxOf(most, row.getOrElse(column) { "" }.length + 2)
    }).coerceIn(8, 40)
}

package com.dratetor.gen2.ui.keys

/**
 * A pageable list that a layer can name, so ← / → move between its pages
 * and Shift+← / Shift+→ jump to the first or last page.
 */
class Pager(
    val first: () -> Unit,
    val previous: () -> Unit,
    val next: () -> Unit,
    val last: () -> Unit,
)

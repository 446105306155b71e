@file:JvmName("SheetModelKt")

package com.dratetor.gen2.ui.data

/** Rows in a sheet that starts blank. */
const val BLANK_ROWS = 100

/** Most rows a single paste may hold. */
const val PASTE_ROWS = 1000

/**
 * What an edit added to a cell's text: [after] with the prefix and suffix it
 * shares with [before] cut off.
 */
fun inserted(before: String, after: String): String {
    var start = 0
    while (start < before.length && start < after.length && before[start] == after[start]) start++
    var end = 0
    // The suffix can't reach into the prefix. For example, "aa" → "aaa" gives "a".
    while (end < before.length - start && end < after.length - start &&
        before[before.length - 1 - end] == after[after.length - 1 - end]
    ) end++
    return after.substring(start, after.length - end)
}

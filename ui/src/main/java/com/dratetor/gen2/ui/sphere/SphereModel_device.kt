/*
 * Natural-order comparison: digit runs compare as numbers and other characters compare lowercased;
 * leftover length decides next, then a reversed plain comparison.
 */
package com.dratetor.gen2.ui.sphere

/**
 * Case-insensitive comparison that orders runs of digits by numeric value.
 * Returns -1, 0 or 1.
 */
fun localeCompareNumeric(a: String, b: String): Int {
    var i = 0
    var j = 0
    while (i < a.length && j < b.length) {
        if (a[i].isDigit() && b[j].isDigit()) {
            val ai = i
            val bj = j
            while (i < a.length && a[i].isDigit()) i++
            while (j < b.length && b[j].isDigit()) j++
            val an = a.substring(ai, i).trimStart('0')
            val bn = b.substring(bj, j).trimStart('0')
            // A longer stripped run is a larger number: "10" vs "9" gives 1.
            if (an.length != bn.length) return (an.length - bn.length).coerceIn(-1, 1)
            val cmp = an.compareTo(bn)
            if (cmp != 0) return cmp.coerceIn(-1, 1)
        } else {
            val ca = a[i].lowercaseChar()
            val cb = b[j].lowercaseChar()
            if (ca != cb) return ca.compareTo(cb).coerceIn(-1, 1)
            i++
            j++
        }
    }
    // The shorter remainder sorts first: "a1" vs "a1b" gives -1.
    val lenDiff = (a.length - i).compareTo(b.length - j)
    if (lenDiff != 0) return lenDiff
    // Equal ignoring case: lowercase sorts before uppercase.
    return -a.compareTo(b).coerceIn(-1, 1)
}

/*
 * Orders filter entries by the declaration order of their operator enum.
 */
package com.dratetor.gen2.ui.crud

private class OperatorOrderComparator : Comparator<FilterEntry> {
    override fun compare(a: FilterEntry, b: FilterEntry): Int =
        compareValues(a.operator.ordinal, b.operator.ordinal)
}

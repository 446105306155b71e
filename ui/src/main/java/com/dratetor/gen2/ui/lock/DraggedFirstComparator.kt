package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.MutableIntState

/** Draw the dragged node last so it sits on top of whatever it passed over. */
class DraggedFirstComparator(private val draggedDelegate: MutableIntState) : Comparator<Int> {
        /**
         * false sorts before true, so the dragged index comes last; all other pairs compare equal.
         */
        override fun compare(a: Int, b: Int): Int =
            (a == draggedDelegate.intValue).compareTo(b == draggedDelegate.intValue)
    }

package com.dratetor.gen2.ui.composite

/**
 * How a nested node renders from its parent.
 */
enum class Presentation {
    INLINE,
    DIALOG,
    EXPANDED,
    /**
     * LINES, TABLE and LINKS are collections, excluded from treeChildren.
     */
    LINES,
    TABLE,
    LINKS,
}

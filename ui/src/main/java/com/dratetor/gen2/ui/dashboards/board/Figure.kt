package com.dratetor.gen2.ui.dashboards.board

/**
 * The way a figure is shown.
 */
enum class Figure {
    /**
     * A new constant breaks every exhaustive `when` over Figure.
     */
    LOCALE,
    PERCENT,
    DAYS,
    PLAIN,
}

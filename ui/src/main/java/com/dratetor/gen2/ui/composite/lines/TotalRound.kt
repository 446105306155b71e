/*
 * Two round modes that a LineTotal may carry in its nullable round field.
 */
package com.dratetor.gen2.ui.composite.lines

enum class TotalRound {
    LINE,
    DOCUMENT,
}

package com.dratetor.gen2.ui.format

/**
 * An exact decimal number, never a binary float, so a quantity does not drift by an invisible cent
 * across a column of figures. Held as whole scaled [units] and a [scale], the count of decimal
 * places: fifty units at a scale of two is 0.50.
 */
data class Decimal(val units: Long, val scale: Int) {
    init {
        // require throws IllegalArgumentException on a negative scale, so every Decimal has zero
        // or more places.
        require(scale >= 0) { "A scale is a count of places: $scale" }
    }

    override fun toString(): String = toPlain()

    companion object {
        /** Zero, with no decimal places. */
        val ZERO = Decimal(0L, 0)
    }
}

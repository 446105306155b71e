package com.dratetor.gen2.ui.format

/**
 * The two marks a number is written with: the group separator and the decimal mark.
 */
data class NumberSymbols(val group: String, val decimal: String)

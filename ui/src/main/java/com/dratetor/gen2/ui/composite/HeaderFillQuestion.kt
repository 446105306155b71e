package com.dratetor.gen2.ui.composite

/**
 * A question with a count of [lines] and the [fills] it lists.
 */
data class HeaderFillQuestion(val question: String, val lines: Int, val fills: List<Pair<String, Int>>)

/*
 * Value type for one total: Arithmetic source, target names and label; combines defaults to false,
 * round and rule to null.
 */
package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.format.MoneyRule

data class LineTotal(
    val source: Arithmetic,
    val target: String,
    val targetPath: String,
    val label: String,
    val combines: Boolean = false,
    val round: TotalRound? = null,
    val rule: MoneyRule? = null,
)

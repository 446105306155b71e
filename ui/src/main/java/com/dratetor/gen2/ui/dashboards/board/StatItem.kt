package com.dratetor.gen2.ui.dashboards.board

/**
 * One statistic: a name, a (possibly null) value with its [look],
 * and whether to [signed]-prefix it.
 */
data class StatItem(val name: String, val value: Double?, val look: Look = Look(), val signed: Boolean = false)

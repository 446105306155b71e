/*
 * Display settings for a value: a Figure unit, LOCALE by default, and a decimal count, zero by
 * default.
 */
package com.dratetor.gen2.ui.dashboards.board

data class Look(val unit: Figure = Figure.LOCALE, val decimals: Int = 0)

/*
 * Builds a chart axis from values that may be null. `of` stretches the range to include zero and
 * takes a rounded step near a quarter of the span from `niceStep`. It then pushes both ends
 * outward to whole steps and lists every tick between them.
 */
package com.dratetor.gen2.ui.dashboards.board

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * An axis range: [min] and [max] rounded out to a nice step, and the [ticks]
 * from one to the other at that step.
 */
class Scale(val min: Double, val max: Double, val ticks: List<Double>) {
    companion object {
        fun of(values: List<Double?>): Scale {
            // Only finite values count.
            val clean = values.filterNotNull().filter { it.isFinite() }
            // Zero always lies inside the range, so all-positive data starts at 0. Empty input
            // falls through to the 0-to-1 scale.
            val low = minOf(0.0, clean.minOrNull() ?: 0.0)
            val high = maxOf(0.0, clean.maxOrNull() ?: 0.0)
            if (high == low) return Scale(0.0, 1.0, listOf(0.0, 1.0))
            // For values 3 and 17, the raw step 4.25 rounds to 5, giving the range 0 to 20 and
            // ticks 0, 5, 10, 15, 20.
            val step = niceStep((high - low) / 4)
            val floor = floor(low / step) * step
            val ceil = ceil(high / step) * step
            // Half a step of slack keeps the last tick despite floating-point drift, and near-zero
            // drift is snapped to exactly 0.0.
            val ticks = generateSequence(floor) { it + step }
                .takeWhile { it <= ceil + step / 2 }
                .map { if (abs(it) < step / 1e6) 0.0 else it }
                .toList()
            return Scale(floor, ceil, ticks)
        }

        private fun niceStep(raw: Double): Double {
            // Scales raw to between 1 and 10 by its power of ten, then rounds up to 1, 2, 2.5, 5
            // or 10.
            val magnitude = 10.0.pow(floor(log10(raw)))
            val norm = raw / magnitude
            val nice = when {
                norm <= 1 -> 1.0
                norm <= 2 -> 2.0
                norm <= 2.5 -> 2.5
                norm <= 5 -> 5.0
                else -> 10.0
            }
            return nice * magnitude
        }
    }
}

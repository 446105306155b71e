/*
 * Adds paths to the wrapped ImageVector.Builder in black, with round caps and joins. circle and
 * ellipse both reduce to path, so every shape ends up in one addPath call.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes

/** Построитель контуров иконок в стиле Lucide с обводкой. */
class LucideBuilder(private val builder: ImageVector.Builder) {
    /**
     * A stroke of 0 or less gives no stroke brush. fill adds a black fill at opacity fillAlpha.
     */
    fun path(d: String, fill: Boolean = false, fillAlpha: Float = 1f, stroke: Float = 2f) {
        builder.addPath(
            pathData = addPathNodes(d),
            fill = if (fill) SolidColor(Color.Black) else null,
            fillAlpha = fillAlpha,
            stroke = if (stroke > 0f) SolidColor(Color.Black) else null,
            strokeLineWidth = stroke,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }

    fun circle(cx: Float, cy: Float, r: Float, fill: Boolean = false) {
        ellipse(cx, cy, r, r, fill)
    }

    fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float, fill: Boolean = false) {
        // Draws two half-arcs from the left edge. With cx=cy=12 and rx=ry=10 this gives M2.0 12.0
        // a10.0 10.0 0 1 0 20.0 0 a10.0 10.0 0 1 0 -20.0 0. Filled shapes get no stroke, and
        // outlines get width 2.
        path("M${cx - rx} $cy a$rx $ry 0 1 0 ${2 * rx} 0 a$rx $ry 0 1 0 ${-2 * rx} 0", fill, stroke = if (fill) 0f else 2f)
    }
}

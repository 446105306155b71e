/*
 * Turns fixed sets of path-data strings and shape calls into vector drawings, keeps them in a map
 * keyed by menu name, and provides lookup and rendering. lucide wraps each set of drawing commands
 * in an ImageVector whose viewport and default size both equal box. menuIcon reads the map, and
 * MenuIcon renders the result, composing nothing for an unknown key.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Builds an [ImageVector] named [name] from Lucide-style drawing commands on a
 * square [box] × [box] viewport, sized [box] dp.
 */
fun lucide(name: String, box: Float = 24f, draw: LucideBuilder.() -> Unit): androidx.compose.ui.graphics.vector.ImageVector =
    ImageVector.Builder(name, defaultWidth = box.dp, defaultHeight = box.dp,
        viewportWidth = box, viewportHeight = box).apply { LucideBuilder(this).draw() }.build()

/**
 * The map keys are the names that menuIcon looks up. The name passed to lucide only names the
 * vector itself, so the two can differ. Every entry uses the default box of 24, so all coordinates
 * lie in a 24 by 24 viewport.
 */
private val DRAWINGS: Map<String, ImageVector> = buildMap {
    put("overview", lucide("overview") {
        // Path strings use SVG path syntax: uppercase commands take absolute coordinates and
        // lowercase ones take coordinates relative to the current point.
        path("M2 6h4"); path("M2 10h4"); path("M2 14h4"); path("M2 18h4")
        path("M6 2h12a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z")
        path("M9.5 8h5"); path("M9.5 12H16"); path("M9.5 16H14")
    })
    put("insights", lucide("insights") {
        path("M3 3v16a2 2 0 0 0 2 2h16"); path("M18 17V9"); path("M13 17V5"); path("M8 17v-3")
    })
    put("sales", lucide("sales") {
        circle(8f, 21f, 1f); circle(19f, 21f, 1f)
        path("M2.05 2.05h2l2.66 12.42a2 2 0 0 0 2 1.58h9.78a2 2 0 0 0 1.95-1.57l1.65-7.43H5.12")
    })
    put("stock", lucide("stock") {
        path("M11 21.73a2 2 0 0 0 2 0l7-4A2 2 0 0 0 21 16V8a2 2 0 0 0-1-1.73l-7-4a2 2 0 0 0-2 0l-7 4A2 2 0 0 0 3 8v8a2 2 0 0 0 1 1.73z")
        path("M12 22V12"); path("M3.29 7 12 12 20.71 7"); path("m7.5 4.27 9 5.15")
    })
    put("accounts", lucide("accounts") {
        path("M10 18v-7"); path("M11.12 2.198a2 2 0 0 1 1.76.006l7.866 3.847c.476.233.31.949-.22.949H3.474c-.53 0-.695-.716-.22-.949z")
        path("M14 18v-7"); path("M18 18v-7"); path("M3 22h18"); path("M6 18v-7")
    })
    put("settings", lucide("settings") {
        path("M9.671 4.136a2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1-2.33 4.033 2.34 2.34 0 0 0-3.319 1.915 2.34 2.34 0 0 1-4.659 0 2.34 2.34 0 0 0-3.32-1.915 2.34 2.34 0 0 1-2.33-4.033 2.34 2.34 0 0 0 0-3.831A2.34 2.34 0 0 1 6.35 6.051a2.34 2.34 0 0 0 3.319-1.915")
        circle(12f, 12f, 3f)
    })
    put("explore", lucide("explore") {
        circle(12f, 12f, 10f)
        path("m16.24 7.76-1.804 5.411a2 2 0 0 1-1.265 1.265L7.76 16.24l1.804-5.411a2 2 0 0 1 1.265-1.265z")
    })
    // Callers must ask for this drawing by the key "__expert", not by its vector name "tables".
    put("__expert", lucide("tables") {
        ellipse(12f, 5f, 9f, 3f)
        path("M3 5V19A9 3 0 0 0 21 19V5"); path("M3 12A9 3 0 0 0 21 12")
    })
}

/** The drawing registered under [name], or null if there is none. */
fun menuIcon(name: String): ImageVector? = DRAWINGS[name]

/** Renders the menu icon registered under [name]; draws nothing if there is no such icon. */
@Composable
fun MenuIcon(name: String, size: Dp = 18.dp, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    // For an unknown name this returns before composing anything, so the icon takes no space.
    val drawing = menuIcon(name) ?: return
    // The 24-unit viewport is drawn at the 18 dp default size, so one unit is 0.75 dp. A null
    // description marks the icon as decorative, and the default tint follows the surrounding
    // content color.
    Icon(drawing, contentDescription = null, modifier = modifier.size(size), tint = tint)
}

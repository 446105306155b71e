/*
 * Defines the calendar-clock icon through the lucide builder, as four outline paths plus one
 * circle call that carries its own path.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.ui.graphics.vector.ImageVector
import com.dratetor.gen2.ui.menu.lucide

private val CalendarClock: ImageVector = lucide("calendar-clock") {
    it.path(
        "M21 7.5V6a2 2 0 0 0-2-2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h3.5",
        "M16 2v4", "M8 2v4", "M3 10h5",
    )
    it.circle(
        17.5,
        17.5,
        5.5,
        "M17.5 14.5V17.5H20.5",
    )
}

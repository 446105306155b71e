/*
 * Declares four private vector icons for the period controls through the lucide builder, each
 * drawn from SVG path data. These are a calendar with a clock, right and left chevrons, and a down
 * chevron.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.composite.ReportRunner
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.menu.lucide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

// Lucide icon drawings used by the period controls.
private val CalendarClock = lucide {
    // The first four paths draw the calendar outline and its top marks; the fifth path and the
    // circle draw the clock.
    path("M21 7.5V6a2 2 0 0 0-2-2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h3.5")
    path("M16 2v4")
    path("M8 2v4")
    path("M3 10h5")
    path("M17.5 17.5 16 16.3V14")
    // The clock face is a circle of radius 6 centred at (16, 16).
    circle(16f, 16f, 6f)
}

private val ChevronRight = lucide {
    // This path mirrors ChevronLeft: the horizontal steps have opposite signs, so the point faces
    // right.
    path("m9 18 6-6-6-6")
}

private val ChevronLeft = lucide {
    path("m15 18-6-6 6-6")
}

private val ChevronDown = lucide {
    // The same strokes turned so the point faces down.
    path("m6 9 6 6 6-6")
}


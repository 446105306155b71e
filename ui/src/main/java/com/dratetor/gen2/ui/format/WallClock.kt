package com.dratetor.gen2.ui.format

/**
 * A wall-clock reading split into parts. No time-zone arithmetic is done here, only
 * digits written out.
 */
data class WallClock(
    val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val second: Int,
) {
    val date: String get() = "${year.pad(4)}-${month.pad()}-${day.pad()}"
    /**
     * Hours and minutes only; the second is not written out.
     */
    val time: String get() = "${hour.pad()}:${minute.pad()}"
}

package com.dratetor.gen2.ui.scout

/** A point-in-time or calendar-period filter value. */
enum class Period { TODAY, YESTERDAY, THIS_WEEK, LAST_WEEK, THIS_MONTH, LAST_MONTH, THIS_QUARTER, LAST_QUARTER, THIS_YEAR, LAST_YEAR }

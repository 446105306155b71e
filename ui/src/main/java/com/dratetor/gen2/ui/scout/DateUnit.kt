package com.dratetor.gen2.ui.scout

/** Unit for a relative date range. */
enum class DateUnit { DAY, WEEK, MONTH, YEAR }

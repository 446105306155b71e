package com.dratetor.gen2.ui.daybook

/** Which date field a day's documents are dated by. */
enum class DatedBy(val label: String) { DATE("Date"), POSTED("Posted"), ENTERED("Entered") }

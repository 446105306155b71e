package com.dratetor.gen2.ui.composite

// Severity of an alert shown by the composite form.
enum class AlertKind {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    INFO,
    WARNING,
    ERROR,
    SUCCESS,
}

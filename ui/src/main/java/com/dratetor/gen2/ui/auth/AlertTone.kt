package com.dratetor.gen2.ui.auth

/** Visual tone for a status and error surface. */
enum class AlertTone {
    /**
     * An exhaustive `when` over this enum must handle all three tones.
     */
    ERROR,
    INFO,
    SUCCESS,
}

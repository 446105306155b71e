package com.dratetor.gen2.ui.format

/**
 * The token a date or date-time field starts a new entry with: today's date, or the current moment.
 */
enum class FieldDefault {
    /**
     * In a date-time field TODAY gives midnight, and NOW gives the current time.
     */
    TODAY,
    NOW,
}

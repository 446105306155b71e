/*
 * Pairs a screen name with its list of error strings; both values are required.
 */
package com.dratetor.gen2.ui.messages

data class FeedbackContext(
    val screen: String,
    val errors: List<String>,
)

package com.dratetor.gen2.ui.messages

/**
 * Which messages view is shown; Thread and Team carry their arguments.
 */
private sealed interface Pane {
    data object Inbox : Pane
    data class Thread(val pid: String, val sent: Boolean = false) : Pane
    data object Colleagues : Pane
    data class Team(val subject: String = "") : Pane
}

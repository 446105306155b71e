package com.dratetor.gen2.ui.composite

/** The signed-in user: its [pid] and display [label]. */
data class CurrentUser(val pid: String, val label: String)

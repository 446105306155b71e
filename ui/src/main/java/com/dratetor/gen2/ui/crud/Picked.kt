package com.dratetor.gen2.ui.crud

/** A record chosen from a picker: its id and display label. */
data class Picked(val pid: String, val label: String)

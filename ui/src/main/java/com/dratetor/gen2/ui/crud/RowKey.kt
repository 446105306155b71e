package com.dratetor.gen2.ui.crud

/** A row identified by its pid, plus an edit flag. */
data class RowKey(val pid: String?, val edit: Boolean = false)

package com.dratetor.gen2.ui.crud

/** Quiet period between the last keystroke and the search it finally runs. */
private const val SEARCH_DEBOUNCE_MS = 300L

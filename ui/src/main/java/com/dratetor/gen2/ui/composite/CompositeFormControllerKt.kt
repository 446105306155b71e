package com.dratetor.gen2.ui.composite

// Most rows one link-set read fetches.
private const val LINK_SET_CAP = 1000

private const val FILL_DELAY_MS = 300L

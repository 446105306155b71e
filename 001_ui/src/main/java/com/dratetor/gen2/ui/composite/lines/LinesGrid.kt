package com.dratetor.gen2.ui.composite.lines

private const val REMOVE_WEIGHT = 0.6f

private const val MIN_WEIGHT_DP = 64

/**
 * The text promises lines are written on form save; keep them consistent.
 */
private const val NO_LINES =
  "No lines yet. Add one, and it is written when this form is saved."

package com.dratetor.gen2.ui.data

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val CH: Dp = 8.dp
/**
 * Density-independent: at density 2.0 this spans 96 px.
 */
private val ROW_NUMBER_WIDTH: Dp = 48.dp
private const val SUGGESTIONS = 8

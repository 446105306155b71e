/*
 * Holds one grid cell's column span, blank flag and composable content.
 */
package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.Composable

class GridCell(val span: Int, val blank: Boolean = false, val content: @Composable () -> Unit)

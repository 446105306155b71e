/*
 * Holds private size constants for the batch sheet: a character unit derived from CELL_WIDTH and a
 * fixed width for the row-number gutter.
 */
package com.dratetor.gen2.ui.data

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * A twelfth of CELL_WIDTH, taken as a dp count; for example, a CELL_WIDTH of 96 gives 8.dp.
 */
private val CH = (CELL_WIDTH / 12).dp

/**
 * A constant, so the gutter stays this wide however many digits the row numbers have.
 */
private val ROW_NUMBER_WIDTH = 24.dp

package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * Узел текущей секции; `null` вне секции.
 */
private val LocalPanel = compositionLocalOf<NodeSpec?> { null }

/**
 * Стекло текущей секции; `null` вне секции.
 */
private val LocalGlass = compositionLocalOf<Glass?> { null }

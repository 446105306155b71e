/*
 * Pairs a raw option value with its display label, which formatCell shows for enum cells.
 */
package com.dratetor.gen2.ui.scout

data class ScoutOption(val value: String, val label: String)

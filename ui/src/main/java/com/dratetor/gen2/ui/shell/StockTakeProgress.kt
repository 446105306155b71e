/*
 * Serializable stock-take snapshot; mode may be null, and total and counted default to zero.
 */
package com.dratetor.gen2.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class StockTakeProgress(
    val code: String,
    val mode: String? = null,
    val status: String,
    val total: Int = 0,
    val counted: Int = 0,
)

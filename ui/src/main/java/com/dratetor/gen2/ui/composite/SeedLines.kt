package com.dratetor.gen2.ui.composite

/**
 * Seeds a child lines table [target] from the source rows keyed by [from]. Each row's
 * [fields] are copied onto a new line; when [skipWhenZero] is set, rows whose value in that
 * field is not positive are dropped.
 */
data class SeedLines(
    val target: String,
    val from: String,
    val fields: List<SeedCopy>,
    val skipWhenZero: String? = null,
    val document: String,
    val field: String,
)

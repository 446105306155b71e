/*
 * Value holder of four strings, compared by content.
 */
package com.dratetor.gen2.ui.sphere

/**
 * Only inverse may be omitted, leaving it null.
 */
data class LinkedRows(
    val member: String,
    val pid: String,
    val of: String,
    val inverse: String? = null,
)

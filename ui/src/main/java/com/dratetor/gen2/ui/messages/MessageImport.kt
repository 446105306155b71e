/*
 * Holds three string fields as an immutable value serializable with kotlinx.serialization.
 */
package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

/**
 * All three properties lack defaults, so each must be present when decoding.
 */
@Serializable
data class MessageImport(val kind: String, val name: String, val label: String)

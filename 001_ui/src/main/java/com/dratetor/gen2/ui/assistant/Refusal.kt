package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

/**
 * A missing message decodes as null, and being private, only this file can use it.
 */
@Serializable
private data class Refusal(val message: String? = null)

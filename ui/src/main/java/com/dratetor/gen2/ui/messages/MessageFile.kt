/*
 * Serializable model of a message's attached file, mirroring the file selection in THREAD.
 */
package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

@Serializable
data class MessageFile(
    val pid: String,
    val name: String,
    val size: Double = 0.0,
    val expiresAt: String? = null,
    val available: Boolean = true,
    val importedInto: MessageImport? = null,
)

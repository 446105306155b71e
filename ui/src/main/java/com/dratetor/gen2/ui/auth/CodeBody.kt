/*
 * Wraps a single code string in a module-internal value that kotlinx.serialization can encode.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class CodeBody(val code: String)

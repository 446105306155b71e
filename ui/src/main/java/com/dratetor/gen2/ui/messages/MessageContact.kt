/*
 * Holds a contact record; pid and name have no defaults, so decoding requires both keys.
 */
package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

@Serializable
data class MessageContact(
    val pid: String,
    val name: String,
    val username: String = "",
    val tenants: List<String> = emptyList(),
)

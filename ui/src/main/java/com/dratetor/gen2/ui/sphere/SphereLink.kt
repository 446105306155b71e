/*
 * Data holder for a link; inverse and member are optional and default to null.
 */
package com.dratetor.gen2.ui.sphere

data class SphereLink(
    val field: String,
    val label: String,
    val target: String,
    val many: Boolean,
    val inverse: String? = null,
    val member: String? = null,
)

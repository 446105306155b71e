/*
 * Data holder for one field; options and optionLabels default to empty.
 */
package com.dratetor.gen2.ui.sphere

data class SphereField(
    val name: String,
    val label: String,
    val control: String,
    val options: List<String> = emptyList(),
    val optionLabels: Map<String, String> = emptyMap(),
)

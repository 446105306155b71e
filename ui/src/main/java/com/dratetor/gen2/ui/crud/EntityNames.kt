package com.dratetor.gen2.ui.crud

/** Model-specific display text. */
data class EntityNames(
    val labels: Map<String, String> = emptyMap(),
    val fields: Map<String, Map<String, String>> = emptyMap(),
    val options: Map<String, Map<String, Map<String, String>>> = emptyMap(),
    val links: Map<String, Map<String, com.dratetor.gen2.ui.crud.PickerSpec>> = emptyMap(),
)

package com.dratetor.gen2.ui.sphere

/**
 * One name column of the sphere builder: its name, label, path and code
 * lists, and the [format] it is shown in.
 */
data class SphereColumn(
    val name: String,
    val label: String,
    val paths: List<String>,
    val codes: List<String>,
    val format: SphereFormat,
)

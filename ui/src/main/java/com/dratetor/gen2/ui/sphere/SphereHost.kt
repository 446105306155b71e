/*
 * Bundles three string collections, tenantCode, viewer and two table callbacks; openRow also
 * receives a row id.
 */
package com.dratetor.gen2.ui.sphere

data class SphereHost(
    val checkpoints: Collection<String>,
    val composites: Collection<String>,
    val tables: Collection<String>,
    val tenantCode: String,
    val viewer: String,
    val openRow: (table: String, id: String) -> Unit,
    val canOpenRow: (table: String) -> Boolean,
)

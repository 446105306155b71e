/*
 * Bundles one composite's configuration into a value object with read-only properties: labels,
 * root and tenant settings, flags, list and read-only rules, actions, seeds, reports, flow,
 * documents and node.
 */
package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.flow.FlowStationOf

/**
 * Only importable, actions, seeds, reports and flow have defaults, so callers must pass every
 * other field, even the nullable tenantRelation and list.
 */
data class CompositeSpec(
    val name: String,
    val label: String,
    val menuLabel: String,
    val checkpoint: String,
    val root: String,
    val rootLabel: String,
    val tenantRelation: String?,
    val tenantField: String,
    val singular: Boolean,
    val create: Boolean,
    val importable: Boolean = false,
    val list: CompositeListSpec?,
    val readOnlyWhen: List<ReadOnlyRule>,
    val actions: List<CompositeAction> = emptyList(),
    val seeds: List<CompositeSeed> = emptyList(),
    val reports: List<CompositeReport> = emptyList(),
    val flow: FlowStationOf? = null,
    val documents: CompositeDocuments,
    val node: NodeSpec,
)

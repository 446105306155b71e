package com.dratetor.gen2.ui.flow

/**
 * One station of a tracked entity's flow. [row] is the path to this part's row,
 * [rowField] its headline field, [link]/[linkMember] describe a child collection,
 * [linked]/[linkedField] a linked lookup, and [requiresTenantCode] marks a station
 * that needs the tenant's code.
 */
data class FlowStation(
    val screen: String,
    val label: String,
    val displayFields: List<String>,
    val status: FlowStatus? = null,     // completion status of this station
    val progress: FlowProgress? = null, // per-station progress
    val row: String,                    // path to this part's row
    val rowField: String,               // headline field
    val idArg: String,                  // id argument
    val link: String? = null,           // child-collection route
    val linkMember: String? = null,     // the child's member to title each line by
    val linked: String? = null,         // linked route
    val linkedField: String? = null,    // its member for the check (optional)
    val requiresTenantCode: Boolean = false,
)

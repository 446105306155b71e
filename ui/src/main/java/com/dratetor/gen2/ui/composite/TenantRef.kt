package com.dratetor.gen2.ui.composite

/**
 * A tenant reference: the [relation] it points into, the [field] read there, and that
 * [field]'s [value].
 */
data class TenantRef(val relation: String, val field: String, val value: String)

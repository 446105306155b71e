/*
 * Module-internal snapshot pairing a node and its reference with a loading flag, string-pair rows
 * and a nullable error.
 */
package com.dratetor.gen2.ui.sphere

internal data class DetailsState(
    val ref: NodeRef,
    val node: ViewNode,
    val loading: Boolean,
    val rows: List<Pair<String, String>>,
    val error: String?,
)

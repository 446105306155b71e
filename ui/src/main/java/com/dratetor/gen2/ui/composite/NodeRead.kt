package com.dratetor.gen2.ui.composite

/**
 * How the linked node is read back for editing.
 *
 * @property anchor optional schema name the read is anchored to.
 * @property path path into the read document where the record lives; empty for the document itself.
 */
data class NodeRead(
    val document: String,
    val field: String,
    val arg: String,
    val anchor: String? = null,
    val path: List<String> = emptyList(),
)

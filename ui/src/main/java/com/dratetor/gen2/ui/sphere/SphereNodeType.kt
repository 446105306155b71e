/*
 * Immutable description of a sphere node type: string settings, column lists for text, caption and
 * details, links, fields, and nullable status and paging.
 */
package com.dratetor.gen2.ui.sphere

data class SphereNodeType(
    val entity: String,
    val label: String,
    val plural: String,
    val read: String,
    val color: String,
    val status: String?,
    val text: List<SphereColumn>,
    val caption: List<SphereColumn>,
    val details: List<SphereColumn>,
    val links: List<SphereLink>,
    val singleField: String,
    val idArg: String,
    val paged: SpherePaged?,
    val fields: List<SphereField>,
)

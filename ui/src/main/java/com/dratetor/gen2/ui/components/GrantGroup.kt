/*
 * Names a set of grant kinds under a title; the note is optional and collapsed defaults to false.
 */
package com.dratetor.gen2.ui.components

data class GrantGroup(
    val title: String,
    val kinds: Set<GrantKind>,
    val note: String? = null,
    val collapsed: Boolean = false,
)

/*
 * Immutable description of one relationship: its kind, target and target label, displayed fields
 * and nullability, plus optional picker, search dialog and link settings that default to absent or
 * false.
 */
package com.dratetor.gen2.ui.crud

/**
 * As a data class, equality, hashing and copy() use all fifteen properties, so two specs differing
 * only in an optional field are unequal.
 */
data class RelationshipSpec(
    val name: String,
    val label: String,
    val kind: RelationKind,
    val target: String,
    val targetLabel: String,
    val displayFields: List<String>,
    val nullable: Boolean,
    val owned: Boolean = false,
    val kept: Boolean = false,
    val picker: PickerSpec? = null,
    val search: SearchDialogSpec? = null,
    val linkMember: String? = null,
    val inverseField: String? = null,
    val creatable: Boolean = false,
    val rowsDocument: String? = null,
)

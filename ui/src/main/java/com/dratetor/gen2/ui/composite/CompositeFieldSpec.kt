package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.Arithmetic
import com.dratetor.gen2.ui.composite.lines.LineHop
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.format.FieldDefault

/**
 * One field on a composite form.
 *
 * Describes the field's `path`, `name`, `label`, `control`, `required` flag and `span`, plus
 * optional hints (`readOnly`, `derived`, `default`, `lockOnEdit`, `defaultsToUser`, `glass`,
 * `options`, `scale`, `relationship`, `compute`, `hops` and `keyFields`).
 */
data class CompositeFieldSpec(
    val path: String,
    val name: String,
    val label: String,
    val control: Control,
    val required: Boolean = false,
    val span: Int = 6,
    val readOnly: Boolean = false,
    val derived: Boolean = false,
    val default: FieldDefault? = null,
    val lockOnEdit: Boolean = false,
    val defaultsToUser: Boolean = false,
    val glass: Boolean = false,
    val options: List<FieldOption> = emptyList(),
    val scale: Int? = null,
    val relationship: RelationshipSpec? = null,
    val compute: Arithmetic? = null,
    /** LineHop tiles for this field; empty for plain fields. */
    val hops: List<LineHop> = emptyList(),
    val keyFields: List<String> = emptyList(),
) {
    /** Mandatory marker follows required && !readOnly && !checkbox. */
    val markedRequired: Boolean get() = required && !readOnly && control != Control.CHECKBOX
}

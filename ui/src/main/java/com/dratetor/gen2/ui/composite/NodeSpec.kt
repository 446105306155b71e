package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.LinesSpec
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SearchDialogSpec

/**
 * One node of the composite-form layout.
 */
data class NodeSpec(
    val path: String,
    val label: String,
    val heading: String? = null,
    val expanded: Boolean = false,
    val entity: String,
    val entityLabel: String,
    val displayFields: List<String>,
    val presentation: Presentation,
    val modes: List<NodeMode> = emptyList(),
    val nullable: Boolean = false,
    val required: Boolean = false,
    val component: String? = null,
    val relationship: String? = null,
    val writeCode: String? = null,
    val readOnly: Boolean = false,
    val rowEdit: Boolean = false,
    val rowView: RowView? = null,
    val rowScreen: String? = null,
    val viewOnly: Boolean = false,
    val lockOnEdit: Boolean = false,
    val tenantOwned: Boolean = false,
    val gaps: List<Gap> = emptyList(),
    val fields: List<CompositeFieldSpec> = emptyList(),
    val children: List<NodeSpec> = emptyList(),
    val read: NodeRead? = null,
    val find: SearchDialogSpec? = null,
    val dropdown: RelationshipSpec? = null,
    val dropdownLimit: Int? = null,
    val links: LinksSpec? = null,
    val lines: LinesSpec? = null,
) {
    /** True for the collection presentations: TABLE, LINES and LINKS. */
    val collection: Boolean
        get() = presentation == Presentation.TABLE || presentation == Presentation.LINES ||
            presentation == Presentation.LINKS

    /**
     * The children that are not collections.
     */
    val treeChildren: List<NodeSpec>
        get() = children.filter { !it.collection }

    /** The last path segment. */
    val segment: String get() = path.substringAfterLast('.')
}

package com.dratetor.gen2.ui.crud

/**
 * Describes one entity for the CRUD screens: its editable fields, list columns, relationships and
 * the document names used to read and write it.
 */
data class EntitySpec(
    /** Type name. */
    val name: String,
    /** Display label. */
    val label: String,
    /** Checkpoint label. */
    val checkpoint: String,
    val writeCode: String,
    /** Whether the entity is a link table. */
    val linkTable: Boolean,
    /** The fields shown when the entity is displayed. */
    val displayFields: List<String>,
    /** The editable fields. */
    val fields: List<FieldSpec>,
    /** The list columns. */
    val columns: List<ColumnSpec>,
    val relationships: List<RelationshipSpec> = emptyList(),
    /** The one-to-many lists. */
    val childCollections: List<RelationshipSpec> = emptyList(),
    /** Owned related types. */
    val owned: List<String> = emptyList(),
    /** Whether the entity offers nothing to edit. */
    val readOnly: Boolean,
    /** The single-read document. */
    val singleField: String,
    /** The list document. */
    val listField: String,
    /** The free-text search operation. */
    val searchField: String?,
    /** Its argument. */
    val searchArg: String?,
    /** Whether the list operation takes the tenant code. */
    val listNeedsTenantCode: Boolean,
    /** The upsert operation. */
    val upsertField: String?,
    /** The delete operation. */
    val deleteField: String?,
    val documents: Documents,
) {
    /**
     * Keeps the order of relationships.
     */
    val foreignKeys: List<RelationshipSpec> get() = relationships.filter { it.kind == RelationKind.FOREIGN_KEY }
    /**
     * Every relationship that is not a foreign key lands here, so this and foreignKeys together
     * cover all relationships with no overlap. Both lists are rebuilt on each read.
     */
    val collections: List<RelationshipSpec> get() = relationships.filter { it.kind != RelationKind.FOREIGN_KEY }

    /**
     * Returns null when no field has this name. If names repeat, the earliest entry in fields
     * wins.
     */
    fun field(name: String): FieldSpec? = fields.firstOrNull { it.name == name }
}

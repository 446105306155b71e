package com.dratetor.gen2.ui.crud

/** Resolves the field paths of a cell against the context entity and, across relationships, against the
 *  entities found in the registry. */
class CellContext(
    /** The spec of the context entity. */
    val spec: EntitySpec,
    /** The names of the context entity. */
    val names: EntityNames,
    private val registry: EntityRegistry?,
) {
    // Cache of the resolved names per path.
    private val namesByPath = mutableMapOf<String, FieldNames?>()

    /** The names of the field at [path]; for a path across relationships only entity names count. */
    fun namesOf(path: String): FieldNames? = namesByPath.getOrPut(path) {
        val hops = path.split('.')
        // A single-element path returns the names of any field kind.
        if (hops.size == 1) return@getOrPut spec.field(path)?.names
        var current: EntitySpec? = spec
        for (hop in hops.dropLast(1)) {
            val target = current?.relationships?.firstOrNull { it.name == hop }?.target
            // An unknown relationship, an unregistered target or a null registry leaves current
            // null, so the result is null.
            current = target?.let { registry?.find(it) }
        }
        // Across relationships only FieldNames.Entity passes. getOrPut does not keep null results,
        // so such paths are resolved again on each call.
        current?.field(hops.last())?.names as? FieldNames.Entity
    }

    /** The field at [path], following the relationships named by all but its last element. */
    fun fieldAt(path: String): FieldSpec? {
        // This is the same walk as namesOf, but without a cache and for any field kind.
        // "customer.name" follows customer, then looks up name.
        val hops = path.split('.')
        var current: EntitySpec? = spec
        for (hop in hops.dropLast(1)) {
            val target = current?.relationships?.firstOrNull { it.name == hop }?.target
            current = target?.let { registry?.find(it) }
        }
        return current?.field(hops.last())
    }
}

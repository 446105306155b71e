package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The registered label of an entity [name], or its humanized form; empty for an empty name. */
fun entityLabel(name: String, names: EntityNames): String =
    if (name.isEmpty()) "" else names.labels[name] ?: toLabel(name)

/** [entityLabel] for a field, scoped to the entity it belongs to, else humanized. */
fun fieldLabel(entity: String?, field: String, names: EntityNames): String =
    if (field.isEmpty()) ""
    else entity?.let { names.fields[it]?.get(field) } ?: toLabel(field)

/**
 * Resolve a column's [value] to its display text.
 *
 * By [names]: an entity's label, a field's label within the row's entity, or a choice's label within
 * the row's entity and field, falling back to the value itself. A value that is not a primitive with
 * content gives an empty string.
 */
fun namedText(names: FieldNames, row: JsonObject, value: JsonElement?, registry: EntityNames): String {
    // JSON null and non-primitives yield an empty string, not the text "null".
    val pid = (value as? JsonPrimitive)?.contentOrNull ?: return ""
    return when (names) {
        FieldNames.Entity -> entityLabel(pid, registry)
        is FieldNames.Field -> fieldLabel(row.stringAt(names.entity), pid, registry)
        is FieldNames.Value -> {
            val entity = row.stringAt(names.entity)
            val field = row.stringAt(names.field)
            if (entity != null && field != null) {
                // A found choice label returns from namedText directly; a missing entity, field or
                // choice at any level falls through to the raw value.
                registry.options[entity]?.get(field)?.get(pid)?.let { return it }
            }
            // Also reached when the row lacks the entity or field path.
            pid
        }
    }
}

/** The text of the primitive at [path] in this row, or null. */
private fun JsonObject.stringAt(path: String) = (at(this, path) as? JsonPrimitive)?.contentOrNull

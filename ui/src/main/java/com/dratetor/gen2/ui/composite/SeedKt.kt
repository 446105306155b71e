package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.LinesState
import com.dratetor.gen2.ui.composite.lines.toLine
import com.dratetor.gen2.ui.composite.lines.withTotals
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Builds the root form's initial [FormTree] from a seed: the source row's [JsonObject] is
 * mapped onto this node's [root] via its [seed].
 *
 * - [seed.link]: the root field with that name is bound as a foreign key to the [source] row.
 * - each [SeedCopy]:
 *   - a **root field** → a text value, or with [SeedCopy.foreignKey] the related row's id
 *     (and its label on [FormTree.labels]);
 *   - a **tree child** whose path is the target, with [SeedCopy.foreignKey] → the related
 *     [JsonObject] on [FormTree.linked].
 * - each [SeedConstant] sets a fixed value on a root field.
 * - each [SeedLines] fills a lines child from [sourceLines].
 *
 * @param nextKey is used to key the seeded child rows.
 */
fun seededTree(
    tree: FormTree,
    root: NodeSpec,
    seed: CompositeSeed,
    source: JsonObject,
    sourceLines: Map<String, List<JsonObject>>,
    nextKey: () -> Int,
): FormTree {
    val values = tree.values.toMutableMap()
    val labels = tree.labels.toMutableMap()
    val linked = tree.linked.toMutableMap()
    val lines = tree.lines.toMutableMap()
    // The link-by key: the source row bound to the root's foreign-key field.
    seed.link?.let { key ->
        root.fields.firstOrNull { it.name == key }?.let { applyForeignKey(values, labels, it, source) }
    }
    for (copy in seed.fields) {
        val src = source[copy.source]
        val field = root.fields.firstOrNull { it.name == copy.target }
        if (field == null) {
            // Not a root column: a tree child bound to the related source record.
            val child = root.treeChildren.firstOrNull { it.path == copy.target }
            val related = src as? JsonObject
            // The child is linked only when the source value is an object with a non-empty id;
            // otherwise any existing link is left unchanged.
            if (child != null && copy.foreignKey && related != null && !related.pid().isNullOrEmpty()) {
                linked[child.path] = related
            }
            continue
        }
        if (copy.foreignKey) {
            // A source value that is not an object clears the id and the label.
            applyForeignKey(values, labels, field, src as? JsonObject)
        } else {
            values[field.path] = controlText(field.control, src)
        }
    }
    // Constant field values; checkboxes store "true" or "false".
    for (fixed in seed.set) {
        val field = root.fields.firstOrNull { it.name == fixed.target } ?: continue
        // Only the exact string "true" gives "true"; "TRUE" or "1" give "false".
        values[field.path] = if (field.control == Control.CHECKBOX) (fixed.value == "true").toString() else fixed.value
    }
    // Seed the child lines from the source rows.
    var next = tree.copy(values = values, labels = labels, linked = linked, lines = lines)
    for (lc in seed.lines) {
        val table = root.children.firstOrNull {
            it.path == lc.target && it.presentation == Presentation.LINES
        } ?: continue
        val rows = sourceLines[lc.from].orEmpty()
            .filter { lc.skipWhenZero == null || numberOf(it[lc.skipWhenZero]) > 0.0 }
        val cur = rows.map { row ->
            val mapped = mutableMapOf<String, Any?>()
            for (f in lc.fields) setPath(mapped, f.target, row[f.source])
            // Seeded lines get an empty id and no original, so each one is a new line rather than
            // an existing source row.
            toLine(table, toJson(mapped), nextKey()).copy(pid = "", lock = null)
        }
        val lineState = LinesState("", cur, true)
        // This replaces any lines already on this table.
        next = next.copy(lines = next.lines + (table.path to lineState))
        // Recompute the table's totals from the seeded lines.
        table.lines?.let { ls -> next = withTotals(next, ls, lineState) }
    }
    return next
}

private fun numberOf(v: JsonElement?): Double {
    val p = v as? JsonPrimitive ?: return 0.0
    if (p is JsonNull) return 0.0
    // Numeric strings such as "3.5" parse to 3.5; any other content falls back to 0.0.
    return p.doubleOrNull ?: p.contentOrNull?.toDoubleOrNull() ?: 0.0
}

/** Sets [value] at a dotted [path] in [map], creating intermediate objects as needed. */
@Suppress("UNCHECKED_CAST")
private fun setPath(map: MutableMap<String, Any?>, path: String, value: JsonElement?) {
    val parts = path.split('.')
    var cur = map
    for (segment in parts.dropLast(1)) {
        // A non-map value already at an intermediate segment is replaced by a new map, so with
        // targets "a" then "a.b" the value copied to "a" is lost.
        cur = cur[segment] as? MutableMap<String, Any?>
            ?: mutableMapOf<String, Any?>().also { cur[segment] = it }
    }
    cur[parts.last()] = value
}

/** Converts the plain map built by [setPath] (containing [JsonElement]s) to a [JsonObject]. */
private fun toJson(map: Map<String, Any?>): JsonObject = JsonObject(map.mapValues { (_, v) ->
    when (v) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") toJson(v as Map<String, Any?>)
        is JsonElement -> v
        else -> JsonNull
    }
})

/**
 * Sets a foreign-key field bound to [related]: its id on [FormTree.values] and, when
 * present, the row label on [FormTree.labels]; otherwise the label is removed.
 */
private fun applyForeignKey(
    values: MutableMap<String, String>,
    labels: MutableMap<String, String>,
    field: CompositeFieldSpec,
    related: JsonObject?,
) {
    val id = related?.pid().orEmpty()
    values[field.path] = id
    if (id.isNotEmpty() && related != null) {
        labels[field.path] = rowLabel(related, field.relationship?.displayFields.orEmpty())
    } else {
        labels.remove(field.path)
    }
}

// The backend's stand-in: the entity model it serves, read from the app's own specs (and the
// seed file's types that have no spec), so both sides share one wire format.
package com.dratetor.gen2.server

import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.RelationKind
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A to-one reference to [target]. */
class Ref(val target: String, val required: Boolean)

/** A to-many relation: 1:N through [inverse], the target's reference back; N:M through a link type. */
class Many(val kind: RelationKind, val target: String, val inverse: String?)

class TypeDef(
    val name: String,
    val spec: EntitySpec?,
    val scalars: Map<String, Control>,
    val refs: Map<String, Ref>,
    val many: Map<String, Many>,
) {
    val single: String = spec?.singleField ?: name.replaceFirstChar(Char::lowercase)
    val search: String = spec?.searchField ?: "search${name}s"
    val readCode: String = "${upperSnake(name)}_READ"
    val writeCode: String = spec?.writeCode ?: "${upperSnake(name)}_WRITE"
    val deleteCode: String = "${upperSnake(name)}_DELETE"

    /** The reference to the owning tenant, on tenant-owned types. */
    val tenantField: String? = refs.entries.firstOrNull { it.key == "tenant" && it.value.target == "Tenant" }?.key

    /** Fields that identify a row, so a reference may name one by them (e.g. a tenant by its code). */
    val keys: List<String> = spec?.fields.orEmpty().filter { it.createOnly }.map { it.name }

    /** The text a free search matches: the list columns and the display fields. */
    val searched: List<List<String>> =
        (spec?.let { s -> s.columns.map { it.key } + s.displayFields } ?: scalars.keys).distinct().map { it.split('.') }

    /** The member named by an UPPER_SNAKE key (`USR_GRP` → `usrGrp`). */
    fun member(key: String): String? =
        (listOf("pid") + scalars.keys + refs.keys + many.keys).firstOrNull { upperSnake(it) == key }
}

fun upperSnake(name: String): String = name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()

class Model(specs: List<EntitySpec>, extra: JsonObject) {
    val types: Map<String, TypeDef> = buildMap {
        for (spec in specs) {
            val fks = spec.relationships.filter { it.kind == RelationKind.FOREIGN_KEY }.associateBy { it.name }
            val refs = fks.mapValues { (_, r) -> Ref(r.target, !r.nullable) }
            val scalars = spec.fields.filter { it.name != "pid" && it.name !in refs }.associate { it.name to it.control }
            val many = (spec.relationships + spec.childCollections).filter { it.kind != RelationKind.FOREIGN_KEY }
                .associate { it.name to Many(it.kind, it.target, it.inverseField) }
            put(spec.name, TypeDef(spec.name, spec, scalars, refs, many))
        }
        for ((name, fields) in extra) {
            val members = (fields as JsonObject).mapValues { it.value.jsonPrimitive.content }
            val controls = Control.entries.map { it.name }
            put(
                name,
                TypeDef(
                    name, null,
                    members.filterValues { it in controls }.mapValues { Control.valueOf(it.value) },
                    members.filterValues { it !in controls }.mapValues { Ref(it.value, false) },
                    emptyMap(),
                ),
            )
        }
    }

    fun type(name: String): TypeDef = types[name] ?: throw Refusal("There is no $name here.")

    /** The link type joining [a] to [b] (N:M), with its references to each side. */
    fun link(a: String, b: String): Triple<TypeDef, String, String> {
        for (t in types.values) if (t.spec?.linkTable == true) {
            val toA = t.refs.entries.firstOrNull { it.value.target == a }?.key ?: continue
            val toB = t.refs.entries.firstOrNull { it.value.target == b && it.key != toA }?.key ?: continue
            return Triple(t, toA, toB)
        }
        throw Refusal("$a and $b are not linked here.")
    }
}

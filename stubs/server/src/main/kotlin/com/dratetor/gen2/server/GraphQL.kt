// The backend's stand-in: `POST graphql`. Documents are parsed by graphql-java's parser; this file
// runs them over the stored rows: variables, aliases, fragments and nested selections, each result
// projected to what was selected. Root fields: the entity operations, generic over the model, and
// the other operations of the app (Operations.kt).
package com.dratetor.gen2.server

import graphql.language.ArrayValue
import graphql.language.BooleanValue
import graphql.language.EnumValue
import graphql.language.Field
import graphql.language.FloatValue
import graphql.language.FragmentDefinition
import graphql.language.FragmentSpread
import graphql.language.InlineFragment
import graphql.language.IntValue
import graphql.language.NullValue
import graphql.language.ObjectValue
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.language.StringValue
import graphql.language.Value
import graphql.language.VariableReference
import graphql.parser.Parser
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A stored row on its way out; its fields are read as the selection asks for them. */
class RowRef(val def: TypeDef, val row: Map<String, JsonElement>)

/** One call of a root field: its arguments, and who asks. */
class Call(val args: JsonObject, val x: Exchange) {
    val store: Store get() = x.store
    val actor: Actor by lazy { store.actor(x.ws) }
    val write: Write by lazy { Write(actor, store.text(x.user, "username")) }
    fun arg(name: String): String = args.str(name) ?: throw Refusal("$name is missing.")
    fun obj(name: String): JsonObject = args[name] as? JsonObject ?: throw Refusal("$name is missing.")
}

typealias Resolver = Call.() -> Any?

class GraphQL(private val backend: Backend) {
    private val roots: Map<String, Resolver> by lazy { entityRoots() + operations() + scouts() }

    private fun entityRoots(): Map<String, Resolver> = buildMap {
        for (def in backend.store.model.types.values) {
            val spec = def.spec
            put(def.search) {
                val (rows, total) = store.search(def, args[spec?.searchArg ?: "request"] as? JsonObject ?: JsonObject(emptyMap()), actor)
                mapOf("rows" to rows.map { RowRef(def, it) }, "totalRows" to total)
            }
            put(def.single) {
                if (!actor.holds(def.readCode)) throw Refusal("You may not read ${store.label(def)}.")
                store.visibleRow(def, arg("pid"), actor)?.let { RowRef(def, it) }
            }
            if (spec?.documents?.upsert != null) put(spec.upsertField!!) { RowRef(def, store.upsert(def, obj("input"), write)) }
            if (spec?.documents?.delete != null) put(spec.deleteField!!) { store.delete(def, arg("pid"), write); true }
        }
    }

    /** Runs `{query, variables}` and answers `{data, errors}`. */
    fun execute(request: JsonObject, x: Exchange): JsonObject {
        val document = try {
            Parser.parse(request.str("query").orEmpty())
        } catch (e: Exception) {
            return buildJsonObject { putJsonArray("errors") { add(buildJsonObject { put("message", "The query could not be read: ${e.message}") }) } }
        }
        val fragments = document.definitions.filterIsInstance<FragmentDefinition>().associateBy { it.name }
        val op = document.definitions.filterIsInstance<OperationDefinition>().first()
        val given = request["variables"] as? JsonObject ?: JsonObject(emptyMap())
        val variables = op.variableDefinitions.associate { d ->
            d.name to (given[d.name] ?: d.defaultValue?.let { Run(JsonObject(emptyMap()), fragments).value(it) } ?: JsonNull)
        }
        val run = Run(JsonObject(variables), fragments)
        val errors = mutableListOf<String>()
        val data = run.fields(op.selectionSet).associate { field ->
            val root = roots[field.name]
            (field.alias ?: field.name) to try {
                if (root == null) throw Refusal("There is no field ${field.name} here.")
                val call = Call(run.args(field), x)
                run.project(if (op.operation == OperationDefinition.Operation.MUTATION) backend.store.atomically { call.root() } else call.root(), field.selectionSet, x)
            } catch (e: Refusal) {
                errors += e.message.orEmpty()
                JsonNull
            }
        }
        return buildJsonObject {
            put("data", JsonObject(data))
            if (errors.isNotEmpty()) putJsonArray("errors") { errors.forEach { add(buildJsonObject { put("message", it) }) } }
        }
    }

    private class Run(val variables: JsonObject, val fragments: Map<String, FragmentDefinition>) {
        fun fields(set: SelectionSet?): List<Field> = set?.selections.orEmpty().flatMap { s ->
            when (s) {
                is Field -> listOf(s)
                is InlineFragment -> fields(s.selectionSet)
                is FragmentSpread -> fields(fragments[s.name]?.selectionSet)
                else -> emptyList()
            }
        }

        fun args(field: Field): JsonObject = JsonObject(field.arguments.associate { it.name to value(it.value) })

        fun value(v: Value<*>): JsonElement = when (v) {
            is VariableReference -> variables[v.name] ?: JsonNull
            is StringValue -> JsonPrimitive(v.value)
            is IntValue -> JsonPrimitive(v.value)
            is FloatValue -> JsonPrimitive(v.value)
            is BooleanValue -> JsonPrimitive(v.isValue)
            is EnumValue -> JsonPrimitive(v.name)
            is NullValue -> JsonNull
            is ArrayValue -> JsonArray(v.values.map(::value))
            is ObjectValue -> JsonObject(v.objectFields.associate { it.name to value(it.value) })
            else -> throw Refusal("This value can't be read: $v")
        }

        /** [v] cut down to the selection: rows by their fields, maps by their keys. */
        fun project(v: Any?, set: SelectionSet?, x: Exchange): JsonElement = when (v) {
            null -> JsonNull
            is RowRef -> if (set == null) JsonPrimitive(pidOf(v.row)) else JsonObject(
                fields(set).associate { f -> (f.alias ?: f.name) to project(member(v, f.name, x), f.selectionSet, x) },
            )
            is JsonObject -> if (set == null) v else JsonObject(fields(set).associate { f -> (f.alias ?: f.name) to project(v[f.name], f.selectionSet, x) })
            is Map<*, *> -> JsonObject(
                if (set == null) v.entries.associate { (k, e) -> k.toString() to project(e, null, x) }
                else fields(set).associate { f -> (f.alias ?: f.name) to project(v[f.name], f.selectionSet, x) },
            )
            is JsonArray -> JsonArray(v.map { project(it, set, x) })
            is List<*> -> JsonArray(v.map { project(it, set, x) })
            is JsonElement -> v
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }

        private fun member(r: RowRef, name: String, x: Exchange): Any? {
            val store = x.store
            val def = r.def
            return when (name) {
                "__typename" -> def.name
                "pid", in def.scalars -> r.row[name] ?: JsonNull
                in def.refs -> def.refs.getValue(name).target.let { t -> store.row(t, store.text(r.row, name))?.let { RowRef(store.model.type(t), it) } }
                in def.many -> store.model.type(def.many.getValue(name).target).let { t ->
                    store.related(def, r.row, name).map { RowRef(t, it) }
                }
                else -> throw Refusal("${def.name} has no field $name.")
            }
        }
    }
}

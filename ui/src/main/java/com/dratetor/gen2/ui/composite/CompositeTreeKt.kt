package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.lineInput
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.jsNumber
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.format.Formats
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The one identity shape for any reference — an object holding only the
 * `pid`.
 */
internal fun identity(pid: String): JsonObject = buildJsonObject { put("pid", pid) }

/**
 * The mode a node is in: the author's choice, else for a linked node
 * [NodeMode.PICK] where allowed or [NodeMode.EDIT], else [NodeMode.PICK] for a
 * [Presentation.EXPANDED] node not yet linked, else [NodeMode.CREATE] where
 * allowed or [NodeMode.PICK].
 */
internal fun effectiveMode(node: NodeSpec, modes: Map<String, NodeMode>, linkedId: String): NodeMode {
    // An explicit choice in the modes map wins, even over what the node allows.
    modes[node.path]?.let { return it }
    if (linkedId.isNotEmpty()) return if (NodeMode.PICK in node.modes) NodeMode.PICK else NodeMode.EDIT
    if (node.presentation == Presentation.EXPANDED) return NodeMode.PICK
    return if (NodeMode.CREATE in node.modes) NodeMode.CREATE else NodeMode.PICK
}

/**
 * Whether the node begins a new row: a [Presentation.EXPANDED] node, not yet
 * linked, that allows creation.
 */
internal fun startsRow(node: NodeSpec, linkedId: String): Boolean =
    node.presentation == Presentation.EXPANDED && linkedId.isEmpty() &&
        NodeMode.CREATE in node.modes

/**
 * Whether a node's own fields are part of the payload: the root always, a
 * view-only node never, any other node unless it is in pick mode.
 */
internal fun isActive(node: NodeSpec, tree: FormTree): Boolean {
    // The root is always active, whatever its mode.
    if (node.path.isEmpty()) return true
    if (node.viewOnly) return false
    val mode = effectiveMode(node, tree.modes, tree.linkedId(node.path))
    return mode != NodeMode.PICK
}

/**
 * Apply [NodeSpec.writeCode] down the whole tree.
 *
 * A node is [NodeSpec.viewOnly] when its own write code is not held or when
 * any ancestor is view-only — restriction inherits downwards.
 */
internal fun restrictToAccess(
    node: NodeSpec,
    holds: (String) -> Boolean,
    inherited: Boolean = false,
): NodeSpec {
    // A null write code adds no restriction. Once viewOnly is true, every descendant inherits it.
    val viewOnly = inherited || node.viewOnly || node.writeCode.let { it != null && !holds(it) }
    return node.copy(
        viewOnly = viewOnly,
        children = node.children.map { restrictToAccess(it, holds, viewOnly) },
    )
}

/** Every node of the tree, the root included. */
internal fun flatten(node: NodeSpec): List<NodeSpec> = listOf(node) + node.treeChildren.flatMap(::flatten)

/**
 * Assemble a tree node's payload object from the declared [NodeSpec.fields],
 * the loaded rows keyed by path, the line states, the link sets, the linked
 * children, and [tenant].
 *
 * Returns `null` when the node contributes nothing — the node is omitted from
 * the payload entirely. A view-only node is its link's identity alone.
 */
internal fun buildNode(
    node: NodeSpec,
    tree: FormTree,
    rows: Map<String, JsonObject>,
    rootMode: NodeMode,
    tenant: TenantRef? = null,
): JsonObject? {
    val root = node.path.isEmpty()
    val linkedId = tree.linkedId(node.path)
    // A view-only node sends only its link's identity, or is left out when unlinked. Its own
    // fields and children are never sent.
    if (!root && node.viewOnly) return linkedId.takeIf(String::isNotEmpty)?.let(::identity)
    val mode = if (root) rootMode else effectiveMode(node, tree.modes, linkedId)
    // A picked node sends its link plus its nested children, never its own fields.
    if (!root && mode == NodeMode.PICK) {
        return if (linkedId.isEmpty()) {
            null
        } else {
            JsonObject(
                mapOf<String, JsonElement>("pid" to JsonPrimitive(linkedId)) +
                    childInputs(node, tree, rows, rootMode, tenant),
            )
        }
    }
    // An edit-mode node without a link has nothing to edit.
    if (!root && mode == NodeMode.EDIT && linkedId.isEmpty()) return null
    val input = mutableMapOf<String, JsonElement>()
    // Only a non-root edited record names its pid here. The root's identity is not added by this
    // function.
    if (mode == NodeMode.EDIT && !root) input["pid"] = JsonPrimitive(linkedId)
    // The loaded lock token goes back only with a record being edited.
    rows[node.path]?.get("lck")?.let { lck ->
        if (mode == NodeMode.EDIT && lck !is JsonNull) input["lck"] = lck
    }
    for (field in node.fields) {
        // Derived fields are never sent.
        if (field.derived) continue
        val raw = tree.values[field.path]
        if (field.control == Control.REFERENCE) {
            // An empty reference is omitted rather than sent as null.
            if (!raw.isNullOrEmpty()) input[field.name] = identity(raw)
        } else {
            // A CHECKBOX always yields a value, so a node with a checkbox field never builds to
            // null.
            inputValue(field.control, raw)?.let { input[field.name] = it }
        }
    }
    input.putAll(childInputs(node, tree, rows, rootMode, tenant))
    // This check runs before the tenant relation is added, so the tenant alone never makes an
    // otherwise empty node appear.
    if (input.isEmpty()) return null
    // Only a new non-root record gets the tenant relation. The root and edited or picked records
    // never carry it.
    if (!root && mode == NodeMode.CREATE && tenant != null && node.tenantOwned) {
        input[tenant.relation] = buildJsonObject { put(tenant.field, tenant.value) }
    }
    return JsonObject(input)
}

/** The nested children of a node, built recursively. */
private fun childInputs(
    node: NodeSpec,
    tree: FormTree,
    rows: Map<String, JsonObject>,
    rootMode: NodeMode,
    tenant: TenantRef?,
): Map<String, JsonElement> = buildMap {
    for (child in node.treeChildren) {
        val sub = buildNode(child, tree, rows, rootMode, tenant)
        if (sub != null) put(child.segment, sub)
    }
    for (child in node.children.filter { it.presentation == Presentation.LINES }) {
        // Line children with no state are omitted. A state with no rows still sends an empty
        // array.
        val state = tree.lines[child.path] ?: continue
        put(
            child.segment,
            JsonArray(
                state.rows.mapNotNull { lineInput(child, it, tenant) },
            ),
        )
    }
    for (child in node.children.filter { it.presentation == Presentation.LINKS }) {
        val items = tree.sets[child.path] ?: continue
        put(
            child.segment,
            JsonArray(items.mapNotNull { it.pid()?.takeIf(String::isNotEmpty)?.let(::identity) }),
        )
    }
}

/**
 * Every required tree node that builds to nothing, labelled, depth first.
 * Below a node that builds, its own required children are checked in turn.
 */
internal fun missingRequired(
    node: NodeSpec,
    tree: FormTree,
    rows: Map<String, JsonObject>,
    rootMode: NodeMode,
): List<String> = buildList {
    for (child in node.treeChildren) {
        // No tenant is passed here. That cannot change whether a node builds, because the tenant
        // is added only after the emptiness check.
        val built = buildNode(child, tree, rows, rootMode)
        when {
            child.required && built == null -> add(child.label)
            // Descendants of a node that builds to nothing are not checked, so one missing parent
            // is reported once.
            built != null -> addAll(missingRequired(child, tree, rows, rootMode))
        }
    }
}

/** Create-mode seeding: each field's default, else the current user where a field defaults to it. */
internal fun createValues(root: NodeSpec, user: CurrentUser, timeZone: String?, at: Long): FormTree {
    val values = mutableMapOf<String, String>()
    val labels = mutableMapOf<String, String>()
    for (node in flatten(root)) for (field in node.fields) {
        val fd = field.default
        // A field default takes precedence over defaulting to the current user.
        if (fd != null) {
            values[field.path] = Formats.defaultValue(field.control == Control.DATETIME, fd, timeZone, at)
            continue
        }
        if (field.defaultsToUser && user.pid.isNotEmpty()) {
            values[field.path] = user.pid
            labels[field.path] = user.label
        }
    }
    return FormTree(values = values, labels = labels)
}

/** A copy of [tree] filled from a loaded row for one node, its tree children relinked. */
internal fun populated(tree: FormTree, node: NodeSpec, row: JsonObject): FormTree {
    val values = tree.values.toMutableMap()
    val labels = tree.labels.toMutableMap()
    fillFields(node, row, values, labels)
    var next = tree.copy(values = values, labels = labels)
    for (child in node.treeChildren) {
        // A missing or non-object segment relinks the child to an empty object.
        val sub = row[child.segment] as? JsonObject ?: JsonObject(emptyMap())
        next = next.relinked(child.path, sub)
    }
    return next
}

/** [populated] for the root: the row replaces the whole field level. */
internal fun rootPopulated(tree: FormTree, root: NodeSpec, row: JsonObject): FormTree {
    // Fields start from empty maps, so earlier values are dropped. Only the modes carry over from
    // the old tree.
    val values = mutableMapOf<String, String>()
    val labels = mutableMapOf<String, String>()
    fillFields(root, row, values, labels)
    val linked = root.treeChildren.associate { child ->
        child.path to (row[child.segment] as? JsonObject ?: JsonObject(emptyMap()))
    }
    return FormTree(values = values, labels = labels, linked = linked, modes = tree.modes)
}

/** Copy a node's field values, and reference labels, from a loaded row. */
private fun fillFields(
    node: NodeSpec,
    row: JsonObject,
    values: MutableMap<String, String>,
    labels: MutableMap<String, String>,
) {
    for (field in node.fields) {
        val value = row[field.name]
        if (field.control == Control.REFERENCE) {
            val related = value as? JsonObject
            // A missing or non-object reference becomes empty and loses its label.
            values[field.path] = related?.pid() ?: ""
            // A loaded reference renders its label from the row's own fields.
            if (related != null) {
                labels[field.path] = rowLabel(related, field.relationship?.displayFields.orEmpty())
            } else {
                labels.remove(field.path)
            }
        } else {
            values[field.path] = controlText(field.control, value)
        }
    }
}

/** A JSON value rendered for a single-line control; `CHECKBOX` is `true`/`false`. */
internal fun controlText(control: Control, value: JsonElement?): String {
    val primitive = value as? JsonPrimitive
    // An absent, null or non-primitive value reads as unchecked for CHECKBOX and empty otherwise.
    if (primitive == null || primitive is JsonNull) return if (control == Control.CHECKBOX) "false" else ""
    return when (control) {
        Control.CHECKBOX -> (primitive.booleanOrNull == true).toString()
        // A stored "yyyy-mm-ddThh:mm:ss" value keeps "yyyy-mm-dd" for DATE and "yyyy-mm-ddThh:mm"
        // for DATETIME.
        Control.DATE -> primitive.content.take(10)
        Control.DATETIME -> primitive.content.take(16)
        else ->
            if (primitive.isString) primitive.content
            else jsNumber(primitive.content)
    }
}

private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")

/**
 * Seconds are optional, so values cut to 16 characters still match.
 */
private val DATE_TIME = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}(:\d{2})?""")

/**
 * The wire element for a field's raw text; `CHECKBOX` is a JSON boolean,
 * empty is absent, and a number that does not parse is absent.
 */
internal fun inputValue(control: Control, raw: String?): JsonElement? {
    // Anything but exactly "true", including null, is sent as false.
    if (control == Control.CHECKBOX) return JsonPrimitive(raw == "true")
    if (raw.isNullOrEmpty()) return null
    if (control == Control.INTEGER || control == Control.DECIMAL) {
        // Only numbers are trimmed. Other text is sent as typed.
        val number = raw.trim()
        // Long is tried first so whole numbers stay integral. "42" gives 42 and "4.5" gives 4.5.
        number.toLongOrNull()?.let { return JsonPrimitive(it) }
        // "NaN" and "Infinity" parse as doubles but are dropped because JSON cannot hold them.
        number.toDoubleOrNull()?.takeIf { it.isFinite() }?.let { return JsonPrimitive(it) }
        return null
    }
    return JsonPrimitive(raw)
}

/**
 * The page's read-only gate: the first rule whose bound field — read from
 * [loaded] — holds one of the rule's values, or `null`.
 */
internal fun lockedBy(rules: List<ReadOnlyRule>, loaded: JsonObject?): ReadOnlyRule? {
    // Without a loaded record nothing is locked.
    loaded ?: return null
    return rules.find { rule ->
        val current = (loaded[rule.field] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()
        current in rule.values
    }
}

/** The display label of a locked record's current code, for the read-only notice. */
internal fun lockedAs(root: NodeSpec, rule: ReadOnlyRule, loaded: JsonObject): String {
    val stored = (loaded[rule.field] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()
    val spec = root.fields.find { it.name == rule.field }
    // Only root fields are searched. The stored code is shown as-is when no option matches.
    return spec?.options?.find { it.value == stored }?.label ?: stored
}

/**
 * Whether any field of the node is marked required, or any node below it is
 * required or holds such a field.
 */
internal fun hasRequired(node: NodeSpec): Boolean =
    node.fields.any { it.markedRequired } || node.children.any { it.required || hasRequired(it) }

/**
 * The human reason [raw] is not a valid value for [field], or `null` when it is.
 *
 * Empty is fine for an optional field and "required" otherwise; a reference
 * leaves that to [pickerProblem]. An inactive or read-only field is never
 * judged here.
 */
internal fun problemWith(field: CompositeFieldSpec, raw: String, active: Boolean): String? {
    if (!active || field.readOnly) return null
    // Whitespace-only input counts as empty.
    val value = raw.trim()
    if (value.isEmpty()) {
        // An empty reference is left to pickerProblem so the message appears once.
        return if (field.markedRequired && field.control != Control.REFERENCE) "${field.label} is required" else null
    }
    return when (field.control) {
        Control.DATE ->
            if (!DATE.matches(value)) "A date: yyyy-mm-dd." else null

        Control.DATETIME ->
            if (!DATE_TIME.matches(value)) "A date and time: yyyy-mm-dd hh:mm." else null

        Control.INTEGER ->
            if (value.toLongOrNull() == null) "A whole number." else null

        Control.DECIMAL -> if (value.toDoubleOrNull() == null) "A number." else null

        else -> null
    }
}

/**
 * [problemWith] for a reference field: a never-chosen reference stores no
 * text, so only the picker has a "required" to say.
 */
internal fun pickerProblem(field: CompositeFieldSpec, raw: String, active: Boolean): String? =
    if (active && !field.readOnly && field.markedRequired && field.control == Control.REFERENCE && raw.isEmpty()) {
        "${field.label} is required"
    } else {
        null
    }

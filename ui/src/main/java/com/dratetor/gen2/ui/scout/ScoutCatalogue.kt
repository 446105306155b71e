package com.dratetor.gen2.ui.scout

/**
 * What the bones file knows, pre-digested into an answer per question the screen asks —
 * so the screen never reads the graph, and the graph never knows about the screen.
 */
class ScoutCatalogue(val spec: ScoutSpec, checkpoints: Collection<String>) {
    /** The checkpoints this user holds — decides which tables they can reach today. */
    private val held: Set<String> = checkpoints.toSet()

    /** The bones node for an entity, or null if the bones don't describe it. */
    fun node(entity: String): ScoutNode? = spec.nodes[entity]

    /** Whether this user may scout this entity at all — whether they hold its read checkpoint. */
    fun canRead(entity: String): Boolean {
        // An entity the bones don't describe is never readable.
        val node = node(entity) ?: return false
        return node.read in held
    }

    /**
     * The tables offered in step one. Normally the ones this user holds a composite for
     * (one of the table's screens) or whose checkpoint they hold, and only those they can
     * read and that are scoped. Expert mode lifts the composite and checkpoint condition
     * and adds every further readable, scoped entity among the bones' tables and `more`.
     */
    fun startTables(composites: Collection<String>, expertMode: Boolean): List<StartTable> {
        val offered = composites.toSet()
        // The second filter proves each node exists and is scoped, which the non-null assertion in
        // the map relies on.
        val fromScreens = spec.tables
            .filter { expertMode || it.screens.any { s -> s in offered } || it.checkpoint in held }
            .filter { canRead(it.entity) && node(it.entity)?.scoped == true }
            .map { StartTable(it.entity, node(it.entity)!!.plural, more = false) }
        // In expert mode this keeps tables already offered from screens from appearing twice, once
        // more flagged `more`.
        val taken = fromScreens.map { it.entity }.toSet()
        val extra = if (expertMode) {
            (spec.tables.map { it.entity } + spec.more)
                .filter { it !in taken && canRead(it) && node(it)?.scoped == true }
                .map { StartTable(it, node(it)!!.plural, more = true) }
        } else {
            emptyList()
        }
        return fromScreens + extra
    }

    // --- Following links -------------------------------------------------------------

    /** The entity sitting at the end of a dotted link path (empty path — the start). */
    fun entityAt(table: String, linkPath: String): String? {
        var entity: String? = table
        // "".split('.') gives one empty field, which would find no link and return null, so the
        // empty path must return here. The table is returned without checking that the bones
        // describe it.
        if (linkPath.isEmpty()) return entity
        for (field in linkPath.split('.')) {
            entity = link(entity, field)?.target ?: return null
        }
        return entity
    }

    /** The link at `field` on `entity`, or null — a link's identity is this pair, not its label. */
    fun link(entity: String?, field: String): ScoutLink? = entity?.let { node(it)?.links?.firstOrNull { l -> l.field == field } }

    /** Everything `entity` links onward to, minus the link that brought us here. */
    private fun onwards(table: String, from: String): List<ScoutLink> {
        val links = entityAt(table, from)?.let { node(it)?.links }.orEmpty()
        if (from.isEmpty()) return links
        val segments = from.split('.')
        // Drops the inverse of the link just followed, so from "customer" the list does not offer
        // the link leading straight back. A link with no inverse leaves every onward link offered.
        val arrival = link(entityAt(table, segments.dropLast(1).joinToString(".")), segments.last())?.inverse
            ?: return links
        return links.filterNot { it.field == arrival }
    }

    /** A dotted link path as the names a person sees: `orders › customer › orders`. */
    fun linkLabel(table: String, linkPath: String): String =
        linkPath.split('.').fold<String, Triple<String?, List<String>, Unit>>(Triple(table, emptyList(), Unit)) { (entity, labels, _), field ->
            val link = link(entity, field)
            // Once a field matches no link, the carried entity turns null and every later field
            // shows its raw name.
            Triple(link?.target, labels + (link?.label ?: field), Unit)
        }.second.joinToString(" › ")

    // --- Reading a field at a distance ------------------------------------------------

    /** Whether any link along the path is a many. */
    fun isMany(table: String, linkPath: String): Boolean {
        var entity: String? = table
        // An empty path splits into one empty field that matches no link, so it counts as not
        // many.
        for (field in linkPath.split('.')) {
            val link = link(entity, field) ?: return false
            if (link.many) return true
            entity = link.target
        }
        return false
    }

    /**
     * The fields standing at the end of a link path, qualified by it.
     */
    fun columns(table: String, linkPath: String): List<ColumnChoice> {
        val entity = entityAt(table, linkPath) ?: return emptyList()
        val node = node(entity) ?: return emptyList()
        if (!canRead(node.entity)) return emptyList()  // read-gated columns never leave the bones
        val stem = if (linkPath.isEmpty()) "" else linkLabel(table, linkPath) + " › "
        return node.columns.map { col ->
            ColumnChoice(
                path = if (linkPath.isEmpty()) col.name else "$linkPath.${col.name}",
                label = stem + col.label,
                short = col.label,
                kind = col.kind,
                options = col.options,
            )
        }
    }

    /** Every column the report would offer right now — the start table plus everything it follows. */
    fun allColumns(draft: Draft): List<ColumnChoice> {
        if (draft.table.isEmpty()) return emptyList()
        // The empty path stands for the start table itself, so its own columns come first, then
        // those of each include in order.
        return (listOf("") + draft.include).flatMap { columns(draft.table, it) }
    }

    /** The links a scout could extend the report through, such as they are now. */
    fun linkChoices(draft: Draft): List<LinkChoice> {
        if (draft.table.isEmpty()) return emptyList()
        // Paths already included stay listed here. Only includeChoices drops them.
        return (listOf("") + draft.include).flatMap { from ->
            onwards(draft.table, from).mapNotNull { link ->
                if (!canRead(link.target)) return@mapNotNull null
                val path = if (from.isEmpty()) link.field else "$from.${link.field}"
                LinkChoice(path, linkLabel(draft.table, path), link.target, link.many)
            }
        }
    }

    /**
     * The links that may be opened, each knowing why one of them may not if that is so.
     *
     * A scout follows a single list: a list that lies on another branch than one already
     * followed is still offered, but blocked with the reason.
     */
    fun includeChoices(draft: Draft): List<IncludeChoice> {
        if (draft.table.isEmpty()) return emptyList()
        val taken = draft.include.toSet()
        // Counts every included path with a many anywhere along it, not only those ending in one.
        val opened = draft.include.filter { isMany(draft.table, it) }
        return (listOf("") + draft.include).flatMap { from ->
            onwards(draft.table, from).mapNotNull { link ->
                val path = if (from.isEmpty()) link.field else "$from.${link.field}"
                // Links already opened and links to unreadable entities are left out, not shown as
                // blocked.
                if (path in taken || !canRead(link.target)) return@mapNotNull null
                val clash = if (isMany(draft.table, path)) {
                    // Two lists clash unless one path extends the other, so lists on one branch
                    // may nest. With "orders" opened, "orders.items" passes and "invoices" is
                    // blocked. The trailing dot keeps "order" from matching "orders" as a prefix.
                    opened.firstOrNull { !path.startsWith("$it.") && !it.startsWith("$path.") }
                } else {
                    null
                }
                IncludeChoice(
                    path = path,
                    label = linkLabel(draft.table, path),
                    many = link.many,
                    blocked = clash?.let {
                        "A scout follows one list at a time, and it already follows ${linkLabel(draft.table, it)}."
                    },
                )
            }
        }
    }

    /** `customer › email` for a path whose last field is a column — its label, in full. */
    fun pathLabel(table: String, path: String): String {
        val segments = path.split('.')
        val linkPath = segments.dropLast(1).joinToString(".")
        val endpoint = entityAt(table, linkPath)
        // If the last field is not a column on the endpoint, the whole path is labelled as links.
        val col = endpoint?.let { node(it)?.columns?.firstOrNull { c -> c.name == segments.last() } }
        return if (col != null) {
            val stem = if (linkPath.isEmpty()) "" else linkLabel(table, linkPath) + " › "
            stem + col.label
        } else {
            linkLabel(table, path)
        }
    }

    /** A column selection, walked back to what it was chosen out of. */
    fun column(draft: Draft, path: String): ColumnChoice? =
        columns(draft.table, path.split('.').dropLast(1).joinToString(".")).firstOrNull { it.path == path }
}

package com.dratetor.gen2.ui.components

import com.dratetor.gen2.ui.composite.lines.LineRow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Fetches every screen a member can be granted, with the codes behind each level. */
const val GRANTABLE_SCREENS_QUERY = """query GrantableScreens {
  grantableScreens {
    code
    pid
    label
    kind
    levels {
      level
      codes
    }
  }
}"""

const val SCREEN_FIELD = "fcp"

const val LEVEL_FIELD = "level"

const val MASTER_GROUP = "MASTER"

/** A field's text, or null when it is missing, not a primitive, or JSON null. */
private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)
    ?.takeUnless { it is JsonNull }?.contentOrNull

/**
 * Parse the grantableScreens GraphQL payload (a JsonArray of rows).
 * Rows with an unrecognised kind or level are dropped, not coerced.
 */
fun grantableScreens(rows: JsonArray?): List<GrantableScreen> =
    (rows ?: JsonArray(emptyList())).mapNotNull { row ->
        val obj = row as? JsonObject ?: return@mapNotNull null
        // A missing or null kind yields null, which no entry name equals, so the row is dropped.
        val kind = GrantKind.entries.firstOrNull { it.name == obj.text("kind") }
            ?: return@mapNotNull null
        val levels = ((obj["levels"] as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { item ->
            val level = item.jsonObject
            val lvl = GrantLevel.entries.firstOrNull { it.name == level.text(LEVEL_FIELD) }
                ?: return@mapNotNull null
            val codes = ((level["codes"] as? JsonArray) ?: JsonArray(emptyList()))
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            lvl to codes
        }
        // A missing code or label becomes an empty string, and the row is kept.
        GrantableScreen(obj.text("code").orEmpty(), obj.text("pid"), obj.text("label").orEmpty(), kind, levels)
    }

// --- permissions (fcp) ---------------------------------------------

/** The level this member now holds on one screen, or null for none.
 *  For a master, the last level the screen lists. */
fun levelOf(screen: GrantableScreen, rows: List<LineRow>, master: Boolean): GrantLevel? {
    // A master ignores rows entirely and holds whatever level the screen lists last, or null when
    // it lists none.
    if (master) return screen.levels.lastOrNull()?.first
    val pid = screen.pid ?: return null
    // Later lines win, and a removed line means no grant
    val row = rows.lastOrNull { it.value(SCREEN_FIELD) == pid } ?: return null
    if (row.removed) return null
    return GrantLevel.entries.find { it.name == row.value(LEVEL_FIELD) }
}

/** [rows] with this screen set to [next]: a new line for a new grant,
 *  a deletion for grants that are already saved, and plain
 *  erasure of the pending line when that is all there was. */
fun withGrant(
    rows: List<LineRow>,
    pid: String,
    next: GrantLevel?,
    newKey: () -> Int,
): List<LineRow> {
    // This takes the last matching line, as levelOf does, so the line edited is the one whose
    // level is shown.
    val at = rows.indexOfLast { it.value(SCREEN_FIELD) == pid }
    if (at < 0) {
        return if (next == null) rows
        else rows + LineRow(newKey(), values = mapOf(SCREEN_FIELD to pid, LEVEL_FIELD to next.name))
    }
    val old = rows[at]
    val replacement =
        if (next != null) old.copy(removed = false, values = old.values + (LEVEL_FIELD to next.name))
        else if (old.pid.isNotEmpty()) old.copy(removed = true) // an existing grant is deleted, not un-stated
        else null // a line never saved is simply dropped
    return replacement?.let { rows.mapIndexed { i, r -> if (i == at) it else r } }
        ?: rows.filterIndexed { i, _ -> i != at }
}

/** Toggle `level` on `screen` against the current [rows]: a lower level held
 *  or none steps up to [level], the same or a higher level held drops to the
 *  level below [level]. Screens without a pid are left as they are. */
fun toggled(
    rows: List<LineRow>,
    screen: GrantableScreen,
    level: GrantLevel,
    newKey: () -> Int,
): List<LineRow> {
    val pid = screen.pid ?: return rows // no permission of its own to change
    // This passes false, so it reads the stored lines even for a master, whose displayed level
    // comes from the screen.
    val currentLevel = levelOf(screen, rows, false)
    // Worked example: with ordinal 2 held, pressing ordinal 1 gives ordinal 0, and pressing
    // ordinal 0 clears the grant. With ordinal 0 held, pressing ordinal 2 steps straight up to 2.
    val now = if (currentLevel == null || currentLevel.ordinal < level.ordinal) level
        else if (level.ordinal == 0) null
        else GrantLevel.entries[level.ordinal - 1]
    return withGrant(rows, pid, now, newKey)
}

/** Live lines whose screen the offered screens do not include.
 *  Listed rather than hidden, so they can be seen and pressed off. */
fun staleGrants(rows: List<LineRow>, screens: List<GrantableScreen>): List<LineRow> {
    val known = screens.mapNotNull { it.pid }.toSet()
    // Lines already marked removed are skipped, since their deletion is pending.
    return rows.filter { !it.removed && it.value(SCREEN_FIELD) !in known }
}

val GRANT_GROUPS: List<GrantGroup> = listOf(
    GrantGroup("Screens", setOf(GrantKind.COMPOSITE, GrantKind.DASHBOARD)),
    GrantGroup(
        "Table screens",
        setOf(GrantKind.TABLE, GrantKind.LINK),
        "Shown only to members who turn on expert mode on My Details.",
        true,
    ),
    GrantGroup(
        "Other permissions",
        setOf(GrantKind.CHECKPOINT),
        "Permissions no screen stands for. The box means allowed.",
        true,
    ),
)

/** Case-insensitive match on a permission's visible label, or on the screen
 *  code behind it. An empty term matches everything. */
fun matches(screen: GrantableScreen, term: String): Boolean {
    // Trimming makes a term of only spaces match everything.
    val query = term.trim().lowercase()
    return query.isEmpty() || screen.label.lowercase().contains(query) || screen.code.lowercase().contains(query)
}

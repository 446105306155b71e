package com.dratetor.gen2.ui.menu

import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.crud.EntitySpec

/**
 * What the shell actually shows: the [MenuSpec] grid intersected with the open
 * session's checkpoints, plus the expert-mode tables.
 */
class OfferedMenu(
    spec: MenuSpec,
    tables: List<EntitySpec>,
    session: Session?,
) {
    /**
     * A null session holds no checkpoints, so no screen or table is offered and nothing is true.
     */
    private val held: Set<String> = (session?.checkpoints ?: emptyList()).toSet()

    /** Composite screens the session may see, grid order preserved. */
    val composites: List<MenuScreen> =
        spec.screens.filter {
            // ASSISTANT additionally requires AI_CONNECT.
            it.checkpoint in held &&
                (it.kind != ScreenKind.ASSISTANT || "AI_CONNECT" in held)
        }

    /** Tables the session may see (expert mode only), link tables last. */
    val tables: List<EntitySpec> =
        if (session?.expertMode == true) {
            // Sorting on a Boolean puts non-link tables (false) before link tables (true), and
            // sortedBy is stable, so spec order holds within each half.
            tables.filter { it.checkpoint in held }.sortedBy { it.linkTable }
        } else {
            emptyList()
        }

    /** Offered groups: their screens intersected with the checkpoints, empty groups dropped. */
    val groups: List<OfferedGroup> =
        spec.groups.map { g ->
            OfferedGroup(
                group = g,
                screens = composites.filter { it.group == g.name },
            )
        }.filter { it.screens.isNotEmpty() }

    /** The first declared tab; groups without an explicit `tab:` land there. */
    val firstTab: String? = spec.tabs.firstOrNull()?.name

    /** True when the spec declares tabs at all — governs tab-strip filtering. */
    private val declaresTabs: Boolean = spec.tabs.isNotEmpty()

    /** Offered tabs — a tab with no offered groups has no strip entry. */
    val tabs: List<MenuTab> =
        spec.tabs.filter { tab ->
            groups.any { tabOf(it.group) == tab.name } ||
                (tab.name == firstTab && this.tables.isNotEmpty())
        }

    val nothing: Boolean get() = composites.isEmpty() && tables.isEmpty()

    /** A group's tab, defaulting to the first declared one. */
    private fun tabOf(group: MenuGroup): String? = group.tab ?: firstTab

    /** The tab a screen belongs to, or the first tab when it is not offered. */
    fun tabOfScreen(name: String): String? {
        // A screen that is unknown or not offered falls back to the first tab, which is null only
        // when no tabs are declared.
        val screen = composites.find { it.name == name } ?: return firstTab
        // A screen whose group is undeclared or not offered also lands in the first tab.
        val group = groups.find { it.group.name == screen.group } ?: return firstTab
        return tabOf(group.group)
    }

    /** The shown tab: [chosen] when offered, else the first offered tab. */
    fun shownTab(chosen: String?): String? =
        if (tabs.any { it.name == chosen }) chosen else tabs.firstOrNull()?.name

    /** Groups shown in a tab; with no tabs declared, all groups. */
    fun groupsIn(shown: String?): List<OfferedGroup> =
        if (!declaresTabs) groups else groups.filter { tabOf(it.group) == shown }

    /** Expert mode belongs to the first tab — shown only when that tab is shown. */
    fun tablesIn(shown: String?): Boolean =
        tables.isNotEmpty() && (!declaresTabs || shown == firstTab || tabs.size <= 1)

    /** The collapsible sections rendered inside a tab, in menu order. */
    fun sectionsIn(shown: String?): List<String> =
        groupsIn(shown).map { it.group.name} +
            if (tablesIn(shown)) listOf("__expert") else emptyList()

    /**
     * Matches by name against offered screens only, so a screen hidden by checkpoints answers
     * false.
     */
    fun offersScreen(name: String): Boolean = composites.any { it.name == name }

    fun offersTable(entity: String): Boolean = tables.any { it.name == entity }

    /**
     * The landing menu: same visibility, one group per offered group plus the
     * expert tables.
     */
    fun landingGroups(): List<LandingGroup> {
        // Groups without screens were already dropped, so each landing group has at least one
        // item.
        val composite = groups.map { g ->
            LandingGroup(
                name = g.group.name,
                label = g.group.label,
                items = g.screens.map { LandingItem.Screen(it) },
            )
        }
        // The key "__expert" must match the section key that sectionsIn emits.
        val expert =
            if (tables.isEmpty()) {
                emptyList()
            } else {
                listOf(
                    LandingGroup(
                        name = "__expert",
                        label = "EXPERT MODE",
                        items = tables.map { LandingItem.Table(it) },
                    ),
                )
            }
        // Expert tables always come after every composite group.
        return composite + expert
    }
}

package com.dratetor.gen2.ui.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.versionHidden
import com.dratetor.gen2.ui.theme.LocalAppTheme

/** The app name shown in the drawer header. */
private const val APP_NAME = "TickTalk"

/**
 * The navigation menu: the groups as section headers, each screen as a row,
 * and each screen's entries nested beneath it. The tables appear under ONE
 * EXPERT MODE section; link tables are kept apart under a "Link tables"
 * subheader. Renders entirely from [offered].
 */
@Composable
fun MenuDrawer(
    offered: OfferedMenu,
    shownTab: String?,
    onTab: (String) -> Unit,
    open: List<String>,
    onOpen: (List<String>) -> Unit,
    selection: MenuSelection,
    onScreen: (MenuScreen) -> Unit,
    onTable: (EntitySpec) -> Unit,
    modifier: Modifier = Modifier,
    // Entries listed beneath each screen row, keyed by screen name.
    entries: Map<String, List<MenuEntry>> = emptyMap(),
    onEntry: (MenuScreen, MenuEntry) -> Unit = { _, _ -> },
) {
    val chrome = LocalAppTheme.current.chrome
    // The shown tab's section names; "Expand all" opens exactly these.
    val allOwners = offered.sectionsIn(shownTab)
    // Empty sections never count as all open, so the header then offers "Expand all", which sets
    // an empty list. A tab with nothing in it can never read as expanded.
    val allOpen = allOwners.isNotEmpty() && allOwners.all { it in open }
    // Adds or removes exactly one name. The name is added only when it is absent, so it is never
    // duplicated.
    fun toggle(name: String) =
        onOpen(if (name in open) open - name else open + name)

    // Everything painted on the drawer surface takes the drawer's content color.
    CompositionLocalProvider(LocalContentColor provides chrome.onDrawer) {
        Column(modifier) {
            // Header row: app name, version, and an expand/collapse-all toggle.
            Row(
                Modifier.fillMaxWidth()
                    .padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Baseline alignment: the small version sits on the app
                // name's baseline instead of floating beside it.
                Text(
                    APP_NAME,
                    modifier = Modifier.alignByBaseline(),
                    fontWeight = if (chrome.appNameBold) FontWeight.ExtraBold else FontWeight.SemiBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A hidden version leaves an empty label, so the header
                // layout stays the same.
                Text(
                    if (versionHidden()) "" else "0.1.0",
                    modifier =
                        Modifier.padding(start = 6.dp).alignByBaseline().weight(1f),
                    color = LocalContentColor.current.copy(alpha = 0.7f),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                val label = if (allOpen) "Collapse all" else "Expand all"
                IconButton(
                    onClick = { onOpen(if (allOpen) emptyList() else allOwners) },
                    modifier = Modifier.size(32.dp),
                ) {
                    // The toggle's label doubles as the icon's content description.
                    Icon(
                        if (allOpen) ShellIcons.minus else ShellIcons.plus,
                        label,
                        Modifier.size(20.dp),
                    )
                }
            }
            // Application-level tabs above the screen list. Hidden for a
            // single-tab presentation.
            if (offered.tabs.size > 1) {
                MenuTabs(offered.tabs, shownTab, onTab)
            }
            // Only this list scrolls. The header and tabs above it stay fixed.
            LazyColumn(
                // Weighted, not wrap-content: the tree scrolls within the
                // remaining height.
                Modifier.fillMaxWidth().weight(1f).padding(vertical = 4.dp),
            ) {
                for (entry in offered.groupsIn(shownTab)) {
                    val name = entry.group.name
                    // Every lazy key carries a kind prefix ("section-", "screen-", "entry-",
                    // "table-", "links") so rows of different kinds never share a key. LazyColumn
                    // requires keys to be unique.
                    item(key = "section-$name") {
                        MenuSection(entry.group.label, name, name in open) { toggle(name) }
                    }
                    if (name in open) {
                        // Screens and entries are emitted only while their section is open. A
                        // closed section contributes just its head row.
                        for (screen in entry.screens) {
                            // A screen missing from the map gets no entries. In that case only its
                            // own row is drawn, and it alone carries the selection.
                            val subs = entries[screen.name].orEmpty()
                            item(key = "screen-${screen.name}") {
                                MenuItem(
                                    label = screen.menuLabel,
                                    selected =
                                        selection.screen == screen.name &&
                                            (subs.isEmpty() || selection.entry == null),
                                    onClick = { onScreen(screen) },
                                    key = screen.shortcut,
                                )
                            }
                            // The screen's entries as leaves one level deeper.
                            items(subs, key = { "entry-${screen.name}-${it.key}" }) { item ->
                                val focused =
                                    selection.screen == screen.name &&
                                        when (selection.entry) {
                                            // With no entry chosen, the first entry reads as
                                            // focused, and the screen row above it is selected
                                            // too. subs.first() is reached only while items()
                                            // draws a member of subs, so subs is never empty here.
                                            null -> item.key == subs.first().key
                                            else -> selection.entry == item.key
                                        }
                                MenuItem(
                                    label = item.label,
                                    selected = focused,
                                    onClick = { onEntry(screen, item) },
                                    level = 2,
                                )
                            }
                        }
                    }
                }
                // Tables: one EXPERT MODE section listing them beneath it;
                // link tables are listed apart under a "Link tables" subheader.
                if (offered.tablesIn(shownTab)) {
                    // "__expert" lives in the same open list as the group names, so toggle and
                    // "Collapse all" treat it like any other section.
                    item(key = "section-__expert") {
                        MenuSection("EXPERT MODE", "__expert", "__expert" in open) {
                            toggle("__expert")
                        }
                    }
                    if ("__expert" in open) {
                        // indexOfFirst gives -1 when no table is a link table, so no subheader is
                        // emitted. Otherwise the subheader goes in once, just before the first
                        // link table in list order.
                        val firstLink = offered.tables.indexOfFirst(EntitySpec::linkTable)
                        offered.tables.forEachIndexed { index, table ->
                            if (index == firstLink) {
                                item(key = "links") {
                                    Column {
                                        // A rule above the subheader unless the
                                        // link tables come first.
                                        if (firstLink > 0) {
                                            HorizontalDivider(
                                                Modifier.padding(vertical = 8.dp),
                                                color =
                                                    chrome.drawerEdge
                                                        ?: MaterialTheme.colorScheme.outlineVariant,
                                            )
                                        }
                                        Subheader("Link tables")
                                    }
                                }
                            }
                            item(key = "table-${table.name}") {
                                MenuItem(
                                    label = table.label,
                                    selected = selection.screen == null && selection.entity == table.name,
                                    onClick = { onTable(table) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One row of application tabs; the shown tab reads accented with a marker. */
@Composable
private fun MenuTabs(
    tabs: List<MenuTab>,
    shown: String?,
    onTab: (String) -> Unit,
) {
    val chrome = LocalAppTheme.current.chrome
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            for (tab in tabs) {
                // When shown is null, no tab name matches, so no tab is marked.
                val selected = tab.name == shown
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .clickable(role = Role.Tab) { onTab(tab.name) }
                        .semantics { stateDescription = if (selected) "selected" else "" },
                    contentAlignment = Alignment.Center,
                ) {
                    // Upper case when the chrome asks for button caps.
                    val tabLabel =
                        if (chrome.buttonCaps) tab.label.uppercase() else tab.label
                    Text(
                        tabLabel,
                        color =
                            if (selected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                LocalContentColor.current.copy(alpha = 0.7f)
                            },
                        fontWeight = if (chrome.buttonCaps) FontWeight.Medium else FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    if (selected) {
                        // The marker is drawn last in the Box and pinned to the bottom, so it sits
                        // under the label along the tab's full width.
                        Box(
                            Modifier.align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .height(3.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(chrome.tabIndicator),
                        )
                    }
                }
            }
        }
        HorizontalDivider(color = chrome.drawerEdge ?: MaterialTheme.colorScheme.outlineVariant)
    }
}

@Composable
private fun MenuSection(
    label: String,
    name: String,
    open: Boolean,
    onToggle: () -> Unit,
) {
    val chrome = LocalAppTheme.current.chrome
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            // The section tint lifts a section head off the item rows.
            .background(chrome.sectionTint)
            .clickable(onClick = onToggle)
            .semantics { stateDescription = if (open) "expanded" else "collapsed" }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A leading icon where the group has one; groups without one keep
        // the text-only head.
        if (menuIcon(name) != null) {
            MenuIcon(name)
            Spacer(Modifier.width(12.dp))
        }
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chevron has no description because the row's stateDescription already announces
        // expanded or collapsed.
        Icon(
            if (open) ShellIcons.chevronUp else ShellIcons.chevronDown,
            null,
            Modifier.size(20.dp),
        )
    }
}

/**
 * One menu row. [key], when set, also binds a keyboard shortcut to
 * [onClick]; [level] indents the row one step per level.
 */
@Composable
internal fun MenuItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    key: Int? = null,
    level: Int = 1,
) {
    val chrome = LocalAppTheme.current.chrome
    // Pill rows are inset and rounded; otherwise rows are plain rectangles.
    val shape = if (chrome.pillItems) RoundedCornerShape(10.dp) else RectangleShape
    // The outer padding comes before clip and background, so the pill's gap stays outside the
    // highlight and the click area.
    val outer = if (chrome.pillItems) Modifier.padding(horizontal = 8.dp, vertical = 1.dp) else Modifier
    // The start padding is inset plus 16dp per level. A level-2 entry gets 8 + 32 = 40dp in pill
    // mode (plus the outer 8dp) and 16 + 32 = 48dp otherwise.
    val inset = if (chrome.pillItems) 8.dp else 16.dp
    Box(
        // One step of indentation per level.
        outer
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            .clip(shape)
            .then(if (selected) Modifier.background(chrome.selected) else Modifier)
            .clickable(onClick = onClick)
            .then(if (key != null) Modifier.shortcut(onClick = onClick, key = key) else Modifier)
            .semantics { if (selected) stateDescription = "selected" }
            .padding(start = inset + 16.dp * level, end = inset),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label,
            color = if (selected) chrome.onSelected else LocalContentColor.current,
            fontWeight =
                when {
                    selected && chrome.selectedBold -> FontWeight.Bold
                    // Theme id 4 gives SemiBold to rows that are not bold-selected. null leaves
                    // the weight from bodyMedium.
                    LocalAppTheme.current.id == 4 -> FontWeight.SemiBold
                    else -> null
                },
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A small, quiet label that divides one part of the tree from another. */
@Composable
private fun Subheader(text: String) {
    val chrome = LocalAppTheme.current.chrome
    // The spoken description keeps the original casing, even when the visible text is upper-cased.
    Text(
        // Upper case when the chrome asks for subheader caps.
        if (chrome.subheaderCaps) text.uppercase() else text,
        Modifier
            .padding(start = 16.dp, top = 10.dp, bottom = 6.dp)
            .semantics { contentDescription = text },
        color = chrome.subheaderColor,
        fontSize = if (chrome.subheaderCaps) 11.sp else 14.sp,
        fontWeight = if (chrome.subheaderCaps) FontWeight.Bold else FontWeight.Medium,
        letterSpacing = if (chrome.subheaderCaps) 0.08.em else 0.em,
    )
}

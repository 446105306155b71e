/*
 * Shows a "More" button that opens a dropdown of plain actions and expandable groups, with all
 * menu state held in two remembered values: whether the menu is open and the label of the one open
 * group. Choosing any action goes through a shared handler that first resets both values and then
 * runs the action. Clicking a group only changes which group is open, so the menu stays up. Each
 * clickable row passes the same click handler and enabled flag to both the menu item and
 * `shortcut`.
 */
package com.dratetor.gen2.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.CoversPage

/**
 * Maximum row height for [MoreMenu]'s dropdown items.
 */
val MENU_ROW = 36.dp

/**
 * A "More" button opening [items], where a group entry expands one at a time
 * inline beneath it, showing its [MoreItem.summary] when open.
 */
@Composable
fun MoreMenu(items: List<MoreItem>, disabled: Boolean = false) {
    // Groups with an empty child list are dropped; if nothing is left, the
    // menu is not shown at all.
    val visible = items.filter { it.children == null || it.children.isNotEmpty() }
    // This return comes before any remember call, so if the list empties and later fills again,
    // the menu reopens closed with no group open.
    if (visible.isEmpty()) return
    var expanded by remember { mutableStateOf(false) }
    // Groups are matched by label, so two groups with the same label would open and close
    // together.
    var openGroup by remember { mutableStateOf<String?>(null) }
    // This resets both values, so reopening the menu always starts with every group collapsed.
    val closeAll = remember { { expanded = false; openGroup = null } }
    // Closes the menu, then runs the leaf's action.
    val onLeafClick: (MoreItem) -> Unit = remember {
        {
            // Closing comes first, so the menu is dismissed even when the action is null or
            // throws.
            closeAll()
            it.action?.invoke()
        }
    }
    Box(contentAlignment = Alignment.TopStart) {
        val openMenu = remember { { expanded = true } }
        // The button and its shortcut share openMenu, and `disabled` turns off both.
        TextButton(
            onClick = openMenu,
            modifier = Modifier
                .semantics { contentDescription = "More" }
                .shortcut(onClick = openMenu, enabled = !disabled),
            enabled = !disabled,
            content = { Text("More ▾") },
        )
        AppMenu(
            expanded = expanded,
            onDismissRequest = closeAll,
        ) {
            CoversPage()
            ShortcutLayer {
                // IntrinsicSize.Max gives the column the width of its widest row, so a long label
                // or summary widens every row to match.
                Column(modifier = Modifier.width(IntrinsicSize.Max)) {
                    visible.forEach { entry ->
                        if (entry.children == null) {
                            // Keying on the entry reuses the same lambda across recompositions
                            // while the entry stays equal.
                            val onClick = remember(entry) { { onLeafClick(entry) } }
                            DropdownMenuItem(
                                text = { Text(entry.label) },
                                onClick = onClick,
                                modifier = Modifier
                                    .heightIn(max = MENU_ROW)
                                    .shortcut(onClick = onClick, enabled = !entry.disabled),
                                trailingIcon = if (entry.checked == true) {
                                    { Text("✓") }
                                } else {
                                    // Only checked == true shows the mark. Both false and null
                                    // show nothing.
                                    null
                                },
                                enabled = !entry.disabled,
                            )
                        } else {
                            // Opening group "Edit" while "View" is open sets openGroup to "Edit",
                            // which makes isOpen false for "View", so only one group shows at a
                            // time.
                            val isOpen = openGroup == entry.label
                            // isOpen is a key because the lambda captures its value. Without the
                            // key, a group opened after this lambda was created would keep setting
                            // its own label and never close.
                            val groupClick = remember(isOpen, entry) {
                                { openGroup = if (isOpen) null else entry.label }
                            }
                            // A group row never calls onLeafClick. When open, it shows a bold
                            // label and turns its arrow by 90 degrees.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        entry.label,
                                        fontWeight = if (isOpen) FontWeight.SemiBold else null
                                    )
                                },
                                onClick = groupClick,
                                modifier = Modifier
                                    .heightIn(max = MENU_ROW)
                                    .shortcut(onClick = groupClick, enabled = !entry.disabled),
                                enabled = !entry.disabled,
                                trailingIcon = {
                                    Icon(
                                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                        contentDescription = if (isOpen) "open" else "closed",
                                        modifier = Modifier
                                            .size(16.dp)
                                            .rotate(if (isOpen) 90f else 0f),
                                    )
                                },
                            )
                            if (isOpen) {
                                // The summary appears between the group row and its children, and
                                // only when it is non-null and non-empty.
                                entry.summary?.takeIf { it.isNotEmpty() }?.let {
                                    Text(
                                        text = it,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(
                                            start = 32.dp,
                                            top = 4.dp,
                                            end = 16.dp,
                                            bottom = 4.dp
                                        )
                                    )
                                }
                                // Children are drawn only while their group is open. Each child is
                                // drawn as a plain row even if it has children of its own.
                                entry.children.forEach { child ->
                                    val onClick = remember(child) { { onLeafClick(child) } }
                                    // Child rows are indented 16dp and show no check mark.
                                    // Clicking one goes through onLeafClick, which closes the
                                    // whole menu and clears openGroup.
                                    DropdownMenuItem(
                                        text = { Text(child.label) },
                                        onClick = onClick,
                                        modifier = Modifier
                                            .padding(start = 16.dp)
                                            .heightIn(max = MENU_ROW)
                                            .shortcut(onClick = onClick, enabled = !child.disabled),
                                        enabled = !child.disabled,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

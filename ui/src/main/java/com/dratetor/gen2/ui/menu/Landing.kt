/*
 * Renders a two-level tile menu. With no group selected it shows a grid of group tiles, and
 * clicking one reports that group's name through onGroup. The caller holds the selection and
 * passes it back as group, which switches the same grid to that group's item tiles under a Home ›
 * label breadcrumb. Tile gives both levels the same hover and focus styling.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.theme.LocalAppTheme

import org.jetbrains.compose.resources.stringResource

// Landing content: a grid of group tiles; a selected group opens as a
// breadcrumb + grid of its item tiles.
@Composable
fun Landing(
    groups: List<LandingGroup>,
    group: String?,
    onGroup: (String?) -> Unit,
    onItem: (LandingItem) -> Unit,
) {
    // A null group, or a name that matches no entry, leaves open null and shows the top level, so
    // a stale name falls back to home. If names repeat, find takes the first match.
    val open = group?.let { name -> groups.find { it.name == name } }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (open == null) {
                Text("Home", style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.semantics { heading() })
            } else {
                // Home is clickable only while a group is open. Both the click and the shortcut
                // call onGroup(null), which returns to the group grid.
                Text("Home", style = MaterialTheme.typography.bodyLarge.copy(textDecoration = TextDecoration.Underline),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.clickable(role = Role.Button) { onGroup(null) }.shortcut(onClick = { onGroup(null) }))
                Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(open.label, style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.semantics { heading() })
            }
        }

        // Adaptive(160.dp) fits as many columns of at least 160dp as the width allows. For
        // example, 500dp gives two columns, since three would need 3×160 + 2×12 = 504dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (open == null) {
                // Group names are the lazy-grid keys, and Compose requires keys to be unique, so
                // two groups with the same name would fail at runtime.
                items(groups.size, key = { groups[it].name }) { i ->
                    val g = groups[i]
                    Tile(onClick = { onGroup(g.name) }) { TileLabel(g.label) }
                }
            } else {
                // Item keys come from LandingItem.key and must be unique within the open group for
                // the same reason.
                items(open.items.size, key = { open.items[it].key }) { i ->
                    val item = open.items[i]
                    Tile(onClick = { onItem(item) }) { TileLabel(item.label) }
                }
            }
        }
    }
}

@Composable
private fun Tile(onClick: () -> Unit, content: @Composable () -> Unit) {
    // The same interaction source is given to both hoverable and clickable, so mouse hover and
    // keyboard focus both drive lift.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val lift = hovered || focused
    val theme = LocalAppTheme.current
    // The default ripple is turned off with indication = null, so feedback comes only from the
    // shadow and border changes when lift is true. The corner radius is double the theme token: a
    // radius of 4 gives 8dp corners.
    Surface(
        modifier = Modifier.heightIn(min = 140.dp).fillMaxWidth()
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .shortcut(onClick),
        shape = RoundedCornerShape((theme.tokens.radius * 2).dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = if (lift) 4.dp else 0.dp,
        border = BorderStroke(
            1.dp,
            if (lift) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        // A 108dp minimum plus 16dp of padding on top and bottom equals the Surface's 140dp
        // minimum, so the label stays centred in a tile of minimum height.
        Column(
            Modifier.padding(16.dp).heightIn(min = 108.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

@Composable
private fun TileLabel(text: String) {
    // Center alignment keeps labels that wrap to several lines balanced inside the tile.
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
}

package com.dratetor.gen2.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.composite.CollectionSlot
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.serialization.json.JsonArray
import org.koin.compose.koinInject


/** Grantable screens read for the permission matrix, or the problem met while reading them. */
private data class ScreensRead(val screens: List<GrantableScreen>? = null, val problem: String? = null)

/**
 * A group's permissions as a matrix: every grantable screen, grouped as [GRANT_GROUPS] and
 * narrowed by a search, with one box per level it offers. A box edits the group's permission
 * lines through the form, so the change is saved with the group. The MASTER group holds every
 * level and cannot be changed. Lines for screens no longer grantable are listed, to be removed.
 */
@Composable
fun CollectionSlot.ScreenPermissionMatrix() {
    val graphql = koinInject<GraphQLClient>()
    var read by remember { mutableStateOf(ScreensRead()) }
    LaunchedEffect(graphql) {
        read = try {
            ScreensRead(screens = grantableScreens(graphql.execute(GRANTABLE_SCREENS_QUERY)["grantableScreens"] as? JsonArray))
        } catch (e: ServerException) {
            ScreensRead(problem = e.message)
        }
    }
    val state by controller.uiState.collectAsStateWithLifecycle()
    val rows = state.tree.lines[node.path]?.rows.orEmpty()
    val master = state.tree.value("code") == MASTER_GROUP
    var term by remember { mutableStateOf("") }
    // Groups open or closed by hand; the others keep their own setting.
    val shut = remember { mutableStateMapOf<String, Boolean>() }
    val screens = read.screens
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        read.problem?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        if (screens == null) {
            if (read.problem == null) Text("Reading the screens…", style = MaterialTheme.typography.bodyMedium)
            return@Column
        }
        if (master) {
            Text(
                "The MASTER group holds every permission. It cannot be changed.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        OutlinedTextField(
            value = term,
            onValueChange = { term = it },
            modifier = Modifier.widthIn(max = 480.dp).shortcut(role = ShortcutRole.FIELD, textEntry = true),
            label = { Text("Find a permission") },
            singleLine = true,
        )
        val editable = !disabled && !master
        GRANT_GROUPS.forEach { group ->
            val shown = screens.filter { it.kind in group.kinds && matches(it, term) }
            if (shown.isEmpty()) return@forEach
            // A search opens every group that has a match.
            val closed = term.isBlank() && (shut[group.title] ?: group.collapsed)
            val flip = { shut[group.title] = !closed }
            Row(
                Modifier.fillMaxWidth().clickable(onClick = flip).shortcut(flip).padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    (if (closed) "▸ " else "▾ ") + group.title + " (${shown.size})",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            if (closed) return@forEach
            group.note?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            shown.forEach { screen ->
                val held = levelOf(screen, rows, master)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        screen.label.ifBlank { screen.code },
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    screen.levels.forEach { (level, _) ->
                        val press = {
                            controller.editLines(node) { toggled(it, screen, level, controller::nextLineKey) }
                        }
                        val on = editable && screen.pid != null
                        Row(Modifier.width(96.dp), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = held != null && held.ordinal >= level.ordinal,
                                onCheckedChange = { press() },
                                modifier = Modifier.shortcut(press, enabled = on),
                                enabled = on,
                            )
                            // A checkpoint has one box, which means allowed.
                            if (screen.kind != GrantKind.CHECKPOINT) Text(level.label, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        val stale = staleGrants(rows, screens)
        if (stale.isNotEmpty()) {
            Text("No longer grantable", style = MaterialTheme.typography.titleSmall)
            stale.forEach { row ->
                val pid = row.value(SCREEN_FIELD)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${row.labels[SCREEN_FIELD] ?: pid} · ${row.value(LEVEL_FIELD)}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    val remove = { controller.editLines(node) { withGrant(it, pid, null, controller::nextLineKey) } }
                    TextButton(remove, Modifier.shortcut(remove, enabled = editable), enabled = editable) { Text("Remove") }
                }
            }
        }
    }
}

package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.RelatedList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.koin.compose.koinInject

@Composable
private fun TableSection(form: Form, parent: NodeSpec, node: NodeSpec, parentId: String) {
    val registry: EntityRegistry = koinInject()
    val parentSpec = registry.find(parent.entity)
    // Relationships are searched before child collections; the first name match wins.
    val relationship = parentSpec?.let { spec ->
        (spec.relationships + spec.childCollections).firstOrNull { it.name == node.relationship }
    }
    if (parentSpec == null || relationship == null) {
        Alert("${parent.entityLabel} has no collection ${node.relationship}.", AlertKind.WARNING)
        return
    }
    // An empty id means the parent has no saved record yet.
    if (parentId.isEmpty()) {
        Alert(
            if (parent.path.isEmpty()) "Save this ${parent.entityLabel} first: ${node.entityLabel} rows " +
                "point at one that exists."
            else "Find or create the ${parent.entityLabel} above first: ${node.entityLabel} rows " +
                "point at one that exists.",
            AlertKind.INFO
        )
        return
    }
    val target = registry.find(node.entity)
    val readOnly = node.readOnly || form.locked
    // New rows are offered only when the section is writable and the target entity allows writes.
    val offerNew = !readOnly && target != null && form.writes(target.writeCode)
    val host = LocalCompositeHost.current
    // Resolve a row-opening screen only when rows open on a screen the host can open.
    val rowScreen = node.rowScreen?.takeIf {
        node.rowView == RowView.SCREEN && host != null && host.canOpen(it)
    }
    // Keying on parentId and reloadToken discards the list's remembered state, so it reloads when
    // the parent changes or a reload is requested.
    key(parentId, form.state.reloadToken) {
        // The parent's current row values plus "pid"; "pid" is added last, so it overrides any
        // same-named field. With no row at parent.path, owner holds only "pid".
        val owner = JsonObject(form.state.rows[parent.path].orEmpty() + ("pid" to JsonPrimitive(parentId)))
        RelatedList(
            registry = parentSpec,
            owner = owner,
            relationship = relationship,
            embedded = true,
            onNew = offerNew,
            inlineEdit = node.rowEdit && !readOnly && target != null &&
                !target.readOnly && form.writes(target.writeCode),
            openDialog = node.rowView == RowView.DIALOG,
            // Opening a row shows it on the row screen, keyed by the row's id.
            onOpenRow = if (rowScreen != null && host != null) {
                // Remembering keeps one callback instance while host and rowScreen stay the same.
                remember(host, rowScreen) { { id: String -> host.tableSectionRowOpen(rowScreen, id) } }
            } else null
        )
    }
}

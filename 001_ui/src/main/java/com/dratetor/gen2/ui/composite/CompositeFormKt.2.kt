package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.serialization.json.JsonObject

/** Frame of the relationship dialog: a shortcut layer holding a wide, padded surface. */
@Composable
private fun relationshipDialogFrame(content: @Composable () -> Unit) {
    ShortcutLayer {
        Surface(
            modifier = Modifier.padding(24.dp).widthIn(max = 1200.dp).fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
        ) { content() }
    }
}

/** Opens the row with the given id on the row screen of the host. */
private fun showRow(host: CompositeHost, rowScreen: String): (String) -> Unit = { pid ->
    host.show(rowScreen, pid)
}

/** Links a row unless a row with the same id is already linked. */
private fun linkAdder(rows: List<JsonObject>, form: Form, node: NodeSpec): (JsonObject) -> Unit = { row ->
    if (rows.none { pid(it) == pid(row) }) {
        // Sets a new list with the row appended, so re-picking an already linked id changes
        // nothing.
        form.controller.onSet(node, rows + row)
    }
}

/**
 * One chip per linked row, labelled from the node's display fields.
 */
@Composable
private fun linkSetRows(rows: List<JsonObject>, node: NodeSpec, inert: Boolean, form: Form) {
    FlowRow(modifier = Modifier.padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        rows.forEach { row ->
            val label = rowLabel(row, node.displayFields)
            // The removal lambda is remembered per form, node, list and row, so it is rebuilt
            // whenever the linked list changes. It drops every row sharing this row's id. When
            // inert, null is passed instead.
            LinkChip(label, if (inert) null else remember(form, node, rows, row) { { form.controller.onSet(node, rows.filterNot { pid(it) == pid(row) }) } })
        }
    }
}

/**
 * Callback taking two strings that does nothing.
 */
private fun ignoreBoth(): (String, String) -> Unit = { _, _ -> }

/** Button that opens the search for the linked node; also reachable by shortcut. */
@Composable
private fun findButton(inert: Boolean, node: NodeSpec, finding: MutableState<Boolean>) {
    // The click and the shortcut both only raise the same flag, and both are disabled when inert.
    IconButton(
        onClick = { finding.value = true },
        enabled = !inert,
        modifier = Modifier.semantics { contentDescription = "Find ${node.label}" }
            .shortcut({ finding.value = true }, enabled = !inert),
    ) { Icon(Icons.Default.Search, contentDescription = null) }
}

/** Closes the search, then links the picked row. */
private fun linkPicker(add: (JsonObject) -> Unit, finding: MutableState<Boolean>): (JsonObject) -> Unit = { row ->
    finding.value = false
    add(row)
}

/**
 * Accessibility label for a close control.
 */
private fun SemanticsPropertyReceiver.closeDescription() {
    contentDescription = "Close"
}

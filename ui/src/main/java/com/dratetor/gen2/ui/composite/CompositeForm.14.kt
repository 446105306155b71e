/*
 * Builds the Compose section for one form node. It stacks a linked-item row, a selector pane, an
 * availability note, the field body, caller-supplied children and the node's collections in a
 * column spaced 12 dp apart. The linked id lives in local state seeded from the caller's linkedId.
 * Picks made in the selector pane update that state and are reported through onLinkedPick. The
 * mode decides whether the linked row is locked and how the note is coloured.
 */
package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Text colour for the availability note, used only in EDIT mode.
 */
private val WARNING = Color(0xFFED6C02)

// Content of a node section: an optional linked row, an optional note, the body, the children and the collections.
@Composable
fun NodeSection(
    form: Form,
    node: NodeSpec,
    mode: NodeMode,
    linkedId: String?,
    modifier: Modifier = Modifier,
    linkedLabel: (String) -> String = { it },
    onLinkedOpen: (String) -> Unit = {},
    onLinkedPick: (String) -> Unit = {},
    onLinkedClear: () -> Unit = {},
    linkedReadOnly: Boolean = false,
    linkedSelectorPane: @Composable (currentId: String?, onPick: (String) -> Unit, onCancel: () -> Unit) -> Unit = { _, _, _ -> },
    body: @Composable (() -> Unit)? = null,
    children: @Composable () -> Unit = {},
) {
    // Resets to the caller's id whenever linkedId changes; picks made in the pane also write here.
    var internalId by remember(linkedId) { mutableStateOf(linkedId) }
    // While the caller supplies a non-null id, that id replaces any locally picked one on the next
    // recomposition.
    if (linkedId != null && linkedId != internalId) internalId = linkedId

    // Recomputed only when the id or the read-only flag changes.
    var inputValue by remember(internalId, linkedReadOnly) { mutableStateOf(readableNodeText(form.store, node, internalId)) }
    // The pane starts open only when generatedNodeEditorRoot() returns non-null.
    var dialog by remember { mutableStateOf(generatedNodeEditorRoot() != null) }
    // Read-only text is read from the store on each composition; otherwise the cached text falls
    // back to the raw id, so blank text with id "a1" shows "a1", and a null id shows an empty
    // string.
    val displayed = if (linkedReadOnly) {
        readableNodeText(form.store, node, internalId)
    } else {
        inputValue.ifBlank { internalId.orEmpty() }
    }
    // A non-null overlay suppresses the linked row below.
    val glass = applicableOverlay(form.store, node, mode)
    // Without a caller body, the node's linear fields are shown with the session's values, or with
    // empty values when there is no session.
    val body = body ?: {
        LeafFieldColumn(
            form = form,
            entries = linearFields(node),
            mode = mode,
            values = form.session?.values.orEmpty(),
            issues = form.issues,
        )
    }

    // VIEW and NEW lock the linked row, as does linkedReadOnly.
    val disabled = mode == NodeMode.VIEW || mode == NodeMode.NEW
    val hasBody = body != null
    val collections = nodeCollectionSpecs(form, node, mode, linkedId)
    val hasCollections = collections.isNotEmpty()
    // A non-blank id goes to onLinkedOpen; a null or blank id opens the selector pane instead.
    val openDialog = {
        internalId
            ?.takeIf { it.isNotBlank() }
            ?.let(onLinkedOpen)
            ?: run { dialog = true }
    }
    val availabilityNote = nodeAvailabilityNote(form, node, mode)
    val boxWidth = Modifier
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (glass == null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                LinkedRow(
                    form,
                    node,
                    displayed,
                    internalId.orEmpty(),
                    linkedLabel(internalId.orEmpty()),
                    null,
                    disabled || linkedReadOnly,
                    openDialog,
                    boxWidth,
                    null,
                )
            }
        }
        // The pick callback stores the id locally, reports it, then closes the pane; cancel only
        // closes it.
        if (dialog) {
            linkedSelectorPane(
                internalId,
                { picked ->
                    internalId = picked
                    onLinkedPick(picked)
                    dialog = false
                },
                { dialog = false },
            )
        }
        // EDIT shows the note in the warning colour; other modes use the muted surface colour.
        if (availabilityNote != null) {
            Text(
                availabilityNote,
                color = if (mode == NodeMode.EDIT) WARNING else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (hasBody) {
            body.invoke()
        }

        // Children always render after the body; collections follow only when there are any.
        children.invoke()
        if (hasCollections) {
            Column(verticalArrangement = Arrangement.Top) {
                collections.invoke()
            }
        }
    }
}

package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.crud.RelationshipPicker

// LinkedRow draws a relationship picker with a glass button (and optional helper text) when the
// node has a dropdown, and otherwise a read-only outlined text field with its label,
// placeholder, trailing icon and helper text.
// Members declared elsewhere in the file and used here:
//   @Composable private fun GlassButton(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit)
//   private fun relationshipPicked(form: Form, node: NodeSpec, pid: String, s: String)
//   @Composable private fun labelContent(node: NodeSpec, text: String)
//   @Composable private fun helperContent(text: String)
//   private fun semanticsLabel(label: String?, node: NodeSpec, receiver: SemanticsPropertyReceiver)
//   private fun onDisplayedChanged(value: String)
//   @Composable private fun placeholderContent(node: NodeSpec)
//   @Composable private fun trailingIconContent(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit)
@Composable
private fun LinkedRow(
    form: Form,
    node: NodeSpec,
    displayed: String,
    linkedId: String?,
    linkedLabel: String?,
    label: String?,
    disabled: Boolean,
    onOpen: () -> Unit,
    modifier: Modifier,
    /**
     * Muted subtext rendered under the field.
     */
    helper: String? = null,
) {
    // A linked reference row with a dropdown renders through the relationship picker, with the
    // glass button beside it on the same row.
    val dropdown = node.dropdown
    if (dropdown != null) {
        // The picker + button row sits in a Column, with the helper subtext under it when present.
        Column(modifier = modifier) {
            // Top alignment keeps the glass button pinned to the top of the row if the picker
            // grows taller.
            Row(verticalAlignment = Alignment.Top) {
                // The picker's label falls back to node.label, so it always gets a label, even
                // when this row passes none.
                RelationshipPicker(
                    relationship = dropdown,
                    selectedId = linkedId,
                    selectedTitle = linkedLabel,
                    onPick = remember(form, node) { { pid, s -> relationshipPicked(form, node, pid, s) } },
                    modifier = Modifier.weight(1f),
                    enabled = !disabled,
                    // Required only when the row carries its own label and the node is required.
                    required = label != null && node.required,
                    label = label ?: node.label,
                    resultBuilder = node.dropdownLimit,
                )
                // The GlassButton right beside the picker; it triggers onOpen.
                Box(modifier = Modifier.padding(top = 8.dp)) {
                    GlassButton(node, disabled, onOpen)
                }
            }
            // A null helper draws no Text at all, so no empty line is added under the row.
            if (helper != null) {
                Text(
                    text = helper,
                    modifier = Modifier.padding(horizontal = 14.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Returning here keeps the read-only text field below from also being drawn under the
        // picker.
        return
    }
    // A null slot, rather than an empty lambda, leaves OutlinedTextField without a label when the
    // row has none.
    val labelSlot = label?.let { l ->
        @Composable { labelContent(node, l) }
    }
    // Likewise, a null helper leaves out the supporting-text area entirely.
    val helperSlot = helper?.let { h ->
        @Composable { helperContent(h) }
    }
    // The field is read-only, so the value changes only through the picker or onOpen;
    // onValueChange is still required by OutlinedTextField.
    OutlinedTextField(
        modifier = modifier.semantics { semanticsLabel(label, node, this) },
        value = displayed,
        onValueChange = remember { { value -> onDisplayedChanged(value) } },
        readOnly = true,
        label = labelSlot,
        placeholder = { placeholderContent(node) },
        trailingIcon = { trailingIconContent(node, disabled, onOpen) },
        singleLine = true,
        supportingText = helperSlot,
    )
}

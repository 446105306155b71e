/*
 * Renders the fields of a composite form, plus the pieces used to show and edit a node's linked
 * rows. FieldControl reads a field's value, label and problem from the form's state by the field's
 * path. It picks one control through a chain of early-returning branches: related reference, plain
 * reference, option list, checkbox, editable date, then password or text. Every edit goes back
 * through the form's controller. The link-set helpers change linked rows by passing the
 * controller's onSet a whole new list, built from the current rows plus or minus one row.
 */
package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import com.dratetor.gen2.ui.auth.PasswordField
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.dateFieldText
import com.dratetor.gen2.ui.common.hintLabel
import com.dratetor.gen2.ui.common.rememberOwnedText
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationshipPicker
import com.dratetor.gen2.ui.crud.SearchPicker
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.crud.dateKindOf
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.keys.ShortcutLayer
import kotlinx.serialization.json.JsonObject

/** Draws one form field as the control that its kind calls for. */
@Composable
internal fun FieldControl(
    form: Form,
    node: NodeSpec,
    field: CompositeFieldSpec,
    inert: Boolean,
    panel: NodeSpec?,
    glass: Glass?,
) {
    val controller = form.controller
    val tree = form.state.tree
    // Value, stored label and problem are all looked up by field.path; a null problem means the
    // field shows no error.
    val value = tree.value(field.path)
    val problem = form.state.problems[field.path]
    // Only a node that is not EXPANDED hands its panel on to the edit callbacks; an EXPANDED node
    // passes null.
    val beneath = if (node.presentation == Presentation.EXPANDED) null else panel
    // The callback is rebuilt only when the controller, node, field or beneath changes. The
    // dropdown, checkbox and date field use it directly, and text and password fields reach it
    // through edit.
    val onValue = remember(controller, node, field, beneath) {
        { text: String -> onFieldText(controller, node, field, beneath, text) }
    }
    val required = field.markedRequired
    // The password and text branches below use shownLabel, while the dropdown and date branches
    // build the same starred label inline.
    val shownLabel = if (required) "${field.label} *" else field.label

    // A reference with a relationship: a search picker when the relationship has a
    // search dialog, the relationship picker otherwise.
    val relationship = field.relationship
    if (field.control == Control.REFERENCE && relationship != null) {
        // The label comes from the stored label for the path first. Failing that, a user-defaulted
        // field whose value equals the user's id takes the user's label; an empty value never
        // does. Otherwise the label is null.
        val label = tree.labels[field.path]
            ?: if (field.defaultsToUser && value == form.user.pid && value.isNotEmpty()) {
                form.user.label
            } else {
                null
            }
        // A picker may report no label for the chosen id; that becomes an empty string before it
        // reaches onFieldPair.
        val onRelate = remember(controller, node, field, beneath) {
            { pid: String, picked: String? -> onFieldPair(controller, node, field, beneath, pid, picked.orEmpty()) }
        }
        val search = relationship.search
        // A relationship that carries a search uses the search picker, which gets no label
        // argument; the other picker also receives field.label.
        if (search != null) {
            SearchPicker(
                relationship = relationship,
                search = search,
                value = value,
                valueLabel = label,
                onChange = onRelate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !inert,
                error = problem,
                required = required,
            )
        } else {
            RelationshipPicker(
                relationship = relationship,
                value = value,
                valueLabel = label,
                onChange = onRelate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !inert,
                error = problem,
                required = required,
                label = field.label,
            )
        }
        // Each branch returns so that a later, more general branch never draws a second control
        // for the same field.
        return
    }

    // A reference without a relationship shows its label (or the raw key),
    // disabled and read-only.
    if (field.control == Control.REFERENCE) {
        // The value change handler does nothing, so the stored label, or the raw value when no
        // label exists, cannot be edited here.
        OutlinedTextField(
            value = tree.labels[field.path] ?: value,
            onValueChange = remember { { _: String -> } },
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = field.label },
            enabled = false,
            readOnly = true,
            label = { Text(field.label) },
            trailingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
        )
        return
    }

    // Enum-or-bool: a closed set renders as a dropdown, a boolean as a checkbox.
    if (field.options.isNotEmpty() && field.scale == null) {
        // A leading entry with an empty value lets the user clear the choice, so two options give
        // three entries.
        val options =
            listOf(SelectOption("", "—")) +
                field.options.map { SelectOption(it.value, it.label) }
        SelectField(
            label = if (required) "${field.label} *" else field.label,
            value = value,
            options = options,
            onSelect = onValue,
            modifier = Modifier.fillMaxWidth(),
            enabled = !inert,
            error = problem,
            required = required,
            role = ShortcutRole.FIELD,
            name = field.label,
        )
        return
    }
    if (field.control == Control.CHECKBOX) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the exact string "true" counts as checked, and any other value shows unchecked.
            // Clicks write "true" or "false", and the shortcut flips the current value through a
            // lambda remembered on onValue and value.
            Checkbox(
                checked = value == "true",
                onCheckedChange = { onValue(it.toString()) },
                enabled = !inert,
                modifier = Modifier.semantics { contentDescription = field.label }
                    .shortcut(
                        onClick = remember(onValue, value) {
                            { onValue((value != "true").toString()) }
                        },
                        role = ShortcutRole.FIELD,
                        required = false,
                        enabled = !inert,
                    ),
            )
            Text(field.label)
        }
        return
    }

    // Editable date kinds use the date field; read-only ones fall through to the
    // text field below.
    val dateKind = dateKindOf(field.control)
    // A read-only date field skips this branch and is shown as text below, using the date kind's
    // display text.
    if (dateKind != null && !field.readOnly) {
        DateField(
            label = if (required) "${field.label} *" else field.label,
            value = value,
            onValue = onValue,
            kind = dateKind,
            modifier = Modifier.fillMaxWidth(),
            enabled = !inert,
            error = problem,
            required = required,
            name = field.label,
        )
        return
    }

    // Money shows the formatted amount (an empty value as zero), a date kind its
    // display text.
    val scale = field.scale
    // Editable date fields have already returned, so displayKind is non-null here only for
    // read-only date fields.
    val displayKind = dateKindOf(field.control)
    val shown = when {
        // An empty money value is formatted as "0" instead of being shown blank.
        scale != null -> formatMoney(value.ifEmpty { "0" }, scale)
        displayKind != null -> dateFieldText(value, displayKind)
        else -> value
    }
    // The glass button appears only when the field allows it, a glass exists, and the glass points
    // at this exact path.
    val showsGlass = field.glass && glass != null && glass.path == field.path
    // Assigned on save: an empty read-only value, or one with a date kind.
    val bubble = if ((field.readOnly && shown.isEmpty()) || displayKind != null) {
        // A date kind's own hint comes first; the fixed text is used when there is no kind or the
        // kind has no hint.
        displayKind?.hint ?: "Assigned on save"
    } else {
        null
    }
    // While inert, typing is dropped, and so is typing into a scaled (money) field.
    val edit = remember(inert, scale, onValue) {
        { text: String -> onTypedValue(inert, scale, onValue, text) }
    }
    // Only INTEGER and DECIMAL change the keyboard; every other control gets the text keyboard.
    val keyboard = when (field.control) {
        Control.INTEGER -> KeyboardType.Number
        Control.DECIMAL -> KeyboardType.Decimal
        else -> KeyboardType.Text
    }
    // With a hint the field runs on an owned TextFieldState; otherwise it takes
    // the String value directly.
    val error: (@Composable () -> Unit)? = problem?.let { message ->
        { Text(if (required) "${field.label} *: $message" else message) }
    }
    // The glass button, shown only on the field the glass points at.
    val lens: (@Composable () -> Unit)? = if (showsGlass) {
        { FieldGlassButton(glass!!) }
    } else {
        null
    }
    // The password field and both text fields share this modifier, so they share the same
    // accessibility label and field shortcut. Unlike the checkbox, this shortcut carries the
    // field's required flag.
    val fieldModifier = Modifier
        .fillMaxWidth()
        .semantics { contentDescription = field.label }
        .shortcut(
            role = ShortcutRole.FIELD,
            required = required,
            enabled = !inert,
        )
    // Password is checked before the bubble, so a password field never gets the owned text state,
    // the placeholder or the glass button.
    if (field.control == Control.PASSWORD) {
        // Secrets go to the masked password field.
        PasswordField(
            value = shown,
            onValueChange = edit,
            modifier = fieldModifier,
            label = { Text(shownLabel) },
            enabled = !inert,
            isError = problem != null,
            supportingText = error,
        )
    } else if (bubble != null) {
        // The owned text is built from the shown text and edit, and its state and input
        // transformation are passed together to the field.
        val state = rememberOwnedText(shown, edit)
        OutlinedTextField(
            state = state.state,
            modifier = fieldModifier,
            enabled = !inert,
            labelPosition = hintLabel,
            label = { Text(shownLabel) },
            placeholder = { Text(bubble) },
            trailingIcon = lens,
            supportingText = error,
            isError = problem != null,
            inputTransformation = state.input,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            lineLimits = if (field.control == Control.TEXTAREA) {
                // A TEXTAREA gets at least three lines in both text branches; every other control
                // is single-line.
                TextFieldLineLimits.MultiLine(minHeightInLines = 3)
            } else {
                TextFieldLineLimits.SingleLine
            },
        )
    } else {
        // With no bubble, the field works on the plain String value and sends each change through
        // edit.
        OutlinedTextField(
            value = shown,
            onValueChange = edit,
            modifier = fieldModifier,
            enabled = !inert,
            label = { Text(shownLabel) },
            trailingIcon = lens,
            isError = problem != null,
            supportingText = error,
            singleLine = field.control != Control.TEXTAREA,
            minLines = if (field.control == Control.TEXTAREA) 3 else 1,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        )
    }
}

/** Frame of the relationship dialog: a shortcut layer holding a wide, padded surface. */
@Composable
internal fun relationshipDialogFrame(content: @Composable () -> Unit) {
    // The padding sits outside the width cap, so the surface keeps a 24dp margin and fills the
    // width up to 1200dp.
    ShortcutLayer {
        Surface(
            modifier = Modifier.padding(24.dp).widthIn(max = 1200.dp).fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
        ) { content() }
    }
}

/** Opens the row with the given id on the row screen of the host. */
internal fun showRow(host: CompositeHost, rowScreen: String): (String) -> Unit = { pid ->
    host.show(rowScreen, pid)
}

/** Links a row unless a row with the same id is already linked. */
internal fun linkAdder(rows: List<JsonObject>, form: Form, node: NodeSpec): (JsonObject) -> Unit = { row ->
    if (rows.none { it.pid() == row.pid() }) {
        // Rows are matched by pid. With rows a and b, adding b changes nothing, while adding c
        // sends [a, b, c] to onSet.
        form.controller.onSet(node, rows + row)
    }
}

/**
 * Lays out one chip per linked row in a wrapping row, labelled from the node's display fields.
 * While inert, a chip gets no remove action; otherwise removing it sends onSet the list without
 * that row's pid.
 */
@Composable
internal fun linkSetRows(rows: List<JsonObject>, node: NodeSpec, inert: Boolean, form: Form) {
    FlowRow(modifier = Modifier.padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        rows.forEach { row ->
            val label = rowLabel(row, node.displayFields)
            // The removal lambda is remembered with rows as a key, so it always filters the
            // current list. filterNot drops every row that shares the pid, not just the first one.
            LinkChip(label, if (inert) null else remember(form, node, rows, row) { { form.controller.onSet(node, rows.filterNot { it.pid() == row.pid() }) } })
        }
    }
}

private fun ignoreBoth(): (String, String) -> Unit = { _, _ -> }

/** Button that opens the search for the linked node; also reachable by shortcut. */
@Composable
private fun findButton(inert: Boolean, node: NodeSpec, finding: MutableState<Boolean>) {
    // The click and the shortcut both only set finding to true, and both are disabled while the
    // form is inert.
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

private fun SemanticsPropertyReceiver.closeDescription() {
    contentDescription = "Close"
}

/*
 * Renders an edit form whose content and behaviour all come from a FormController. It collects the
 * controller's UI state, then lays out a save and cancel header, a legend for required fields, any
 * error message, the foreign-key pickers and the scalar fields, and two confirmation dialogs.
 * Every user action goes back to the controller through its callbacks, and the screen redraws from
 * the state the controller publishes. Pickers and scalars both pass through Grid, which plans its
 * lines before emitting any rows. PickerControl and FieldControl each choose between an editable
 * control and a disabled, read-only display, based on spec flags and whether the record is new.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dratetor.gen2.ui.auth.PasswordField
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.dateFieldText
import com.dratetor.gen2.ui.guard.GuardEdits
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError

/**
 * The form body: a header with save and cancel, the relationship pickers, the scalar fields and
 * the discard and save confirmations. The form holds no state of its own; everything reads off
 * [form] and lives in [FormController].
 */
@Composable
fun CrudForm(
    form: FormController,
    onCancel: () -> Unit,
    title: String? = null,
) {
    // Because the state is read through the delegate, each new FormUiState emission recomposes the
    // form; collection pauses while the lifecycle is below STARTED.
    val state by form.uiState.collectAsStateWithLifecycle()
    val spec = form.spec

    // GuardEdits gets a lambda rather than a Boolean, so it reads form.edited whenever it checks
    // instead of the value captured at this composition.
    GuardEdits({ form.edited }, form::forgetEdits)

    // One lambda serves both the Cancel button and its shortcut, so either path goes through
    // form.cancel, which is handed onCancel.
    val cancel = { form.cancel(onCancel) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no title, a weighted Spacer still takes the free width, so the buttons stay
            // pushed to the right end.
            if (title != null) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            } else {
                Spacer(Modifier.weight(1f))
            }
            // The click and the shortcut share the same !state.busy gate, so neither can start
            // another save while the form is busy.
            Button(
                onClick = form::save,
                modifier = Modifier.shortcut(form::save, enabled = !state.busy, action = ShortcutAction.SAVE),
                enabled = !state.busy,
            ) { Text("Save") }
            OutlinedButton(
                onClick = cancel,
                modifier = Modifier.shortcut(cancel, enabled = !state.busy, action = ShortcutAction.CANCEL),
                enabled = !state.busy,
            ) { Text("Cancel") }
        }

        // The bar is emitted only while busy; otherwise it takes no slot in the Column's spacing.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())

        // One legend, shown wherever anything is required: a scalar the form asks for and marks
        // required, or a picker that is neither owned, kept nor nullable.
        val pickers = spec.foreignKeys
        // The scalar test uses asks(form.isNew), the same rule FieldControl uses before it adds "
        // *", so fields shown read-only never bring up the legend on their own.
        if (form.fields.any { field -> field.asks(form.isNew) && field.markedRequired } ||
            pickers.any { !it.owned && !it.kept && !it.nullable }
        ) RequiredLegend()

        // A null message renders nothing. A non-null one is both announced and drawn as text.
        state.message?.let {
            // Announced to assistive tech and shown in the error colour.
            ShownError(it)
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Relationship pickers first, two columns on a wide window, one on a narrow one.
        Grid(mediumWidth, 2, pickers.map { it to false }) { relationship ->
            PickerControl(form, state, relationship)
        }

        // Scalars next; long text spans the row.
        Grid(
            mediumWidth,
            2,
            form.fields.map { it to (it.control == Control.TEXTAREA) },
        ) { field ->
            FieldControl(
                field = field,
                value = state.values[field.name].orEmpty(),
                problem = state.problems[field.name],
                isNew = form.isNew,
                onValue = { form.onValue(field, it) },
            )
        }

        // Many-to-many collections are not edited here; say so instead of rendering nothing.
        if (spec.collections.any { it.kind == RelationKind.MANY_TO_MANY }) {
            // This note depends only on the spec, not on the state, so it shows for new and
            // existing records alike.
            Text(
                "Linked collections are edited on their tabs once the ${spec.label} exists.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // Both dialogs sit outside the Column and are driven only by their state flags; keepEditing is
    // the shared dismiss action for each.
    ConfirmDialog(
        state.confirmingDiscard,
        title = "Discard unsaved changes?",
        body = "The changes on this screen have not been saved and will be lost.",
        confirmLabel = "Discard",
        cancelLabel = "Keep editing",
        destructive = true,
        onConfirm = form::confirmDiscard,
        onDismiss = form::keepEditing,
    )

    // Confirming calls form::confirmSave, not form::save, which keeps this path apart from the
    // header button.
    ConfirmDialog(
        state.confirmingSave,
        title = "Save changes?",
        body = "This replaces the stored ${spec.label} with what is on screen.",
        confirmLabel = "Save",
        cancelLabel = "Keep editing",
        onConfirm = form::confirmSave,
        onDismiss = form::keepEditing,
    )
}

/**
 * What the asterisks stand for, named once: the glyph is red and the sentence says what it means.
 */
@Composable
private fun RequiredLegend() {
    // The legend's asterisk is drawn in the error colour, while the sentence around it uses
    // onSurfaceVariant.
    val requiredMark = MaterialTheme.colorScheme.error
    Text(
        buildAnnotatedString {
            append("Required fields are marked with an asterisk ")
            // withStyle limits the colour to the asterisk span; the text before it keeps the
            // Text's own colour.
            withStyle(SpanStyle(color = requiredMark)) { append("*") }
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Lays items in rows of `perLine` when the window is at least [wide], one per row otherwise. An
 * item flagged wide takes a line to itself; a short line packs left, padded with empty weights.
 */
@Composable
fun <T> Grid(
    wide: Dp,
    perLine: Int,
    items: List<Pair<T, Boolean>>,
    content: @Composable (T) -> Unit,
) {
    // An empty list returns before any layout node is emitted, so the parent's spacedBy adds no
    // gap for it.
    if (items.isEmpty()) return
    val window = windowWidth()

    Box(Modifier.fillMaxWidth()) {
        // If the window is narrower than wide, columns is 1, and every item then fills a line on
        // its own.
        val columns = if (window >= wide) perLine else 1

        // Plan the lines first, then emit them.
        val lines = buildList {
            // pending holds the items of the line being built, and it is replaced rather than
            // cleared once it has been added.
            var pending = mutableListOf<T>()
            for ((item, fullWidth) in items) {
                // A full-width item first flushes the partial line, so order is kept. With columns
                // 2 and items a, b(wide), c, the lines are [a], [b], [c].
                if (fullWidth) {
                    if (pending.isNotEmpty()) add(pending to false)
                    add(listOf(item) to true)
                    pending = mutableListOf()
                } else {
                    pending.add(item)
                    // A line is flushed as soon as it reaches columns items. With columns 1, every
                    // item flushes at once.
                    if (pending.size == columns) {
                        add(pending to false)
                        pending = mutableListOf()
                    }
                }
            }
            // Any trailing partial line is flushed here, so no item is lost.
            if (pending.isNotEmpty()) add(pending to false)
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each planned line carries its full-width flag; only lines that are not full width
            // get padding.
            lines.forEach { (line, fullWidth) ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each cell takes weight 1. The short line [c] with columns 2 gets one Spacer,
                    // so c takes half the row, while a full-width line leaves its single item the
                    // whole row.
                    line.forEach { item -> Box(Modifier.weight(1f)) { content(item) } }
                    // The missing columns of a short line sit to the right as empty weights.
                    if (!fullWidth) repeat(columns - line.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * The relationship picker for one foreign key, or a disabled display of the picked label when the
 * key is owned, kept or has no picker.
 */
@Composable
private fun PickerControl(
    form: FormController,
    state: FormUiState,
    relationship: RelationshipSpec,
) {
    // If nothing is picked, the picker gets an empty id and a null label.
    val picked = state.picked[relationship.name]
    val fixed = relationship.name in form.fixed // fixed by the form: shown, not asked
    // fixed is not part of this test, so a fixed key that has a picker shows a disabled picker
    // rather than this text display.
    if (relationship.owned || relationship.kept || relationship.picker == null) {
        // If nothing is picked yet, the read-only display is blank.
        val shown = picked?.label ?: ""
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = relationship.label },
            label = { Text(relationship.label) },
            enabled = false,
            readOnly = true,
            supportingText = if (form.isNew && relationship.kept) {
                {
                    // This hint appears only on new records for kept keys; existing records show
                    // only the label.
                    Text(
                        "Set automatically from the current tenant.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                null
            },
        )
        // The early return keeps the picker path below from also running for this key.
        return
    }
    // Both picker kinds report through the same callback, so form.onPick gets the relationship,
    // the id and the label the same way.
    val onPicked: (String, String) -> Unit = { pid, label -> form.onPick(relationship, pid, label) }
    // createFor gets the tenant code only when a new record edits the key named "tenant"; every
    // other case passes null.
    val tenantCode = if (form.isNew && relationship.name == "tenant")
        form.tenantCode else null
    val search = relationship.search
    // A relationship with search settings gets the autocomplete SearchPicker; the rest get
    // RelationshipPicker.
    if (search != null) {
        SearchPicker(
            relationship = relationship,
            search = search,
            value = picked?.pid.orEmpty(),
            valueLabel = picked?.label,
            onChange = onPicked,
            modifier = Modifier.fillMaxWidth(),
            enabled = !fixed,
            error = state.problems[relationship.name],
            defaultCode = tenantCode,
        )
    } else {
        RelationshipPicker(
            relationship = relationship,
            value = picked?.pid.orEmpty(),
            valueLabel = picked?.label,
            onChange = onPicked,
            modifier = Modifier.fillMaxWidth(),
            enabled = !fixed,
            error = state.problems[relationship.name],
            defaultCode = tenantCode,
        )
    }
}

/**
 * One scalar, or a read-only display for a field the form does not ask for.
 */
@Composable
private fun FieldControl(
    field: FieldSpec,
    value: String,
    problem: String?,
    isNew: Boolean,
    onValue: (String) -> Unit,
) {
    // One flag decides both whether the field is editable and whether its label gets an asterisk.
    val editable = field.asks(isNew)
    // With label "Name", a required, editable field shows "Name *"; read-only displays always use
    // the plain label.
    val label = if (field.markedRequired && editable) "${field.label} *" else field.label
    if (!editable) {
        // Date fields show their display form; everything else shows the stored value.
        val text = dateKindOf(field.control)?.let { dateFieldText(value, it) } ?: value
        // dateKindOf yields null for controls that are not dates, and then the raw stored value is
        // shown.
        OutlinedTextField(
            value = text,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = field.label },
            label = { Text(field.label) },
            supportingText = if (isNew && field.serverOwned) {
                { Text("Set by the server.") }
            } else {
                // The "Set by the server." hint appears only on new records for server-owned
                // fields.
                null
            },
            enabled = false,
            readOnly = true,
        )
        // The early return keeps a read-only field from also rendering an editable control.
        return
    }
    when (field.control) {
        Control.CHECKBOX ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the exact string "true" counts as checked; an empty or any other value
                // shows unchecked.
                val checked = value == "true"
                // The shortcut flips the current value, writing "true" or "false" through the same
                // onValue used by clicks.
                val toggle = { onValue((!checked).toString()) }
                Checkbox(
                    checked = checked,
                    onCheckedChange = { onValue(it.toString()) },
                    modifier = Modifier
                        .semantics { contentDescription = field.label }
                        .shortcut(toggle, ShortcutRole.FIELD, field.markedRequired),
                )
                Text(field.label)
            }

        Control.DATE, Control.DATETIME -> DateField(
            label = label,
            value = value,
            onValue = onValue,
            kind = dateKindOf(field.control)!!,
            modifier = Modifier.fillMaxWidth(),
            error = problem,
            required = field.markedRequired,
            name = field.label,
        )

        // A closed set of values; a field that is not marked required leads with a blank option.
        Control.CHOICE -> SelectField(
            label = label,
            value = value,
            options = buildList {
                // The blank option stores "" under the label (none), so a choice that is not
                // required can be cleared; required choices offer no blank.
                if (!field.markedRequired) add(SelectOption("", "(none)"))
                // An option without an entry in optionLabels shows its raw value as its label.
                addAll(field.options.map { SelectOption(it, field.optionLabels[it] ?: it) })
            },
            onSelect = onValue,
            modifier = Modifier.fillMaxWidth(),
            error = problem,
            role = ShortcutRole.FIELD,
            required = field.markedRequired,
        )

        // PasswordField receives the problem as a Boolean error flag, while the message itself
        // goes into supportingText.
        Control.PASSWORD -> PasswordField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = field.label }
                .shortcut(role = ShortcutRole.FIELD, required = field.markedRequired, textEntry = true),
            label = { Text(label) },
            isError = problem != null,
            supportingText = problem?.let {
                {
                    // As with plain text fields, the problem is announced under the field's label
                    // and also shown as text.
                    ShownError(fieldError(label, it))
                    Text(it)
                }
            },
        )

        else -> OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = field.label }
                .shortcut(role = ShortcutRole.FIELD, required = field.markedRequired, textEntry = true),
            label = { Text(label) },
            isError = problem != null,
            supportingText = problem?.let {
                {
                    // The field's problem is also announced, under the field's label.
                    ShownError(fieldError(label, it))
                    Text(it)
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = when (field.control) {
                    // INTEGER asks for a numeric keyboard and DECIMAL for one with a decimal
                    // point; every other control gets a text keyboard.
                    Control.INTEGER -> KeyboardType.Number
                    Control.DECIMAL -> KeyboardType.Decimal
                    else -> KeyboardType.Text
                },
            ),
            singleLine = field.control != Control.TEXTAREA,
            minLines = if (field.control == Control.TEXTAREA) 3 else 1,
        )
    }
}

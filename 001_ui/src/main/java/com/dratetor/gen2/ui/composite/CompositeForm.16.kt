package com.dratetor.gen2.ui.composite

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dratetor.gen2.ui.common.BoxHint
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError

@Composable
private fun LinkedRowButton(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit) {
    GlassButton(node, disabled, onOpen)
}

/** Falls back to the node's label when no row label is given. */
private fun linkedRowDescription(label: String?, node: NodeSpec, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label ?: node.label
}

private fun ignoreLinkedValue(@Suppress("UNUSED_PARAMETER") value: String) = Unit

@Composable
private fun NoSelectionText(node: NodeSpec) {
    Text("No ${node.entityLabel} selected")
}

/** Icon button that opens the picker for [node]. */
@Composable
private fun GlassIconButton(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit) {
    // The keyboard shortcut follows the same disabled flag as the button, so neither can open the
    // picker while disabled.
    IconButton(
        onClick = onOpen,
        enabled = !disabled,
        modifier = Modifier
            .semantics { contentDescription = "Choose ${node.label}" }
            .shortcut(onActivate = onOpen, enabled = !disabled),
    ) {
        Text(text = ">")
    }
}

/** A field is inert when the node is disabled, the field is read-only, or it locks once its row exists. */
@Suppress("LongParameterList")
@Composable
private fun NodeFieldControl(
    form: Form,
    node: NodeSpec,
    field: CompositeFieldSpec,
    disabled: Boolean,
    rowExists: Boolean,
    panel: NodeSpec,
    glass: Glass,
) {
    FieldControl(
        form = form,
        node = node,
        field = field,
        inert = disabled || field.readOnly || (field.lockOnEdit && rowExists),
        panel = panel,
        glass = glass,
    )
}

private fun onFieldText(controller: CompositeFormController, node: NodeSpec, field: CompositeFieldSpec, beneath: NodeSpec, text: String) = controller.onValue(node, field, text, beneath = beneath)

/**
 * An empty label is passed as null, so an empty string never reaches the controller as a label.
 */
private fun onFieldPair(controller: CompositeFormController, node: NodeSpec, field: CompositeFieldSpec, beneath: NodeSpec, pid: String, label: String) = controller.onValue(node, field, pid, label.ifEmpty { null }, beneath)

private fun fieldNameDescription(field: CompositeFieldSpec, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = field.label
}

private fun ignoreFieldValue(@Suppress("UNUSED_PARAMETER") value: String) = Unit

@Composable
private fun FieldLabel(field: CompositeFieldSpec) {
    Text(field.label)
}

private fun fieldToggleDescription(field: CompositeFieldSpec, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = field.label
}

/**
 * The toggle state goes through the same string channel as text, as "true" or "false".
 */
private fun onToggled(onValue: (String) -> Unit, checked: Boolean) = onValue(checked.toString())

private fun onTypedValue(inert: Boolean, scale: Int?, onValue: (String) -> Unit, typed: String) {
    // Typed text is forwarded only for an editable field with no scale; input on an inert or
    // scaled field is discarded here, so the stored value stays unchanged.
    if (!inert && scale == null) {
        onValue(typed)
    }
}

@Composable
private fun FieldError(shownLabel: String, error: String) {
    // The error is reported with its field label and also drawn inline under the field.
    ShownError(fieldError(shownLabel, error))
    Text(error)
}

/** Trailing picker button of a field. */
@Composable
private fun FieldGlassButton(glass: Glass) {
    GlassButton(node = glass.node, disabled = glass.disabled, onOpen = glass.onOpen)
}

private fun fieldLabelDescription(field: CompositeFieldSpec, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = field.label
}

@Composable
private fun ShownLabelText(shownLabel: String) {
    Text(shownLabel)
}

@Composable
private fun TextFieldLabelScope.OutlinedLabel(shownLabel: String) {
    Text(shownLabel)
}

@Composable
private fun FieldHint(hint: String) {
    BoxHint(hint)
}

@Composable
private fun ShownLabelCaption(shownLabel: String) {
    Text(shownLabel)
}

/** While expanded, only a change into or out of create mode is applied. */
private fun chooseMode(
    expanded: Boolean,
    node: NodeSpec,
    mode: NodeMode,
    controller: CompositeFormController,
    next: NodeMode,
) {
    // Outside expanded state every choice applies; while expanded, a switch between two modes that
    // are both not CREATE is dropped and the mode stays.
    if (!expanded || next == NodeMode.CREATE || mode == NodeMode.CREATE) {
        controller.choose(node, next)
    }
}

private fun dialogTitleDescription(title: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = title
}

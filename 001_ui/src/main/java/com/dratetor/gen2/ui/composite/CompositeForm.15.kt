package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * Узел текущей секции; `null` вне секции.
 */
private val LocalPanel = compositionLocalOf<NodeSpec?> { null }

/**
 * Стекло текущей секции; `null` вне секции.
 */
private val LocalGlass = compositionLocalOf<Glass?> { null }

/** Открывает стекло и узел секции ([LocalGlass]/[LocalPanel]) для её содержимого, затем рисует диалог. */
@Composable
private fun nodeSectionProviders(
    glass: Glass,
    node: NodeSpec,
    dialog: @Composable () -> Unit,
    note: String,
    hasBody: Boolean,
    body: @Composable () -> Unit,
    children: @Composable () -> Unit,
    hasCollections: Boolean,
    form: Form, displayed: String, linkedId: String, linkedLabel: String,
    findDisabled: Boolean, openDialog: () -> Unit,
    boxWidth: Modifier, mode: NodeMode,
    collections: @Composable () -> Unit,
) {
    // Only the section content sees this glass and node, and nested sections can provide their
    // own.
    CompositionLocalProvider(LocalGlass provides glass, LocalPanel provides node) {
        nodeSectionContent(
            glass, note, hasBody, body, children, hasCollections,
            form, node, displayed, linkedId, linkedLabel, findDisabled, openDialog, boxWidth, mode, collections,
        )
    }
    // The dialog is drawn outside the provider block, so inside it LocalGlass and LocalPanel read
    // their null defaults.
    dialog()
}

@Composable
private fun nodeSectionSlot(content: @Composable () -> Unit) {
    content()
}

@Composable
private fun nodeSectionColumn(
    dialog: @Composable () -> Unit,
    form: Form, node: NodeSpec, displayed: String, linkedId: String, linkedLabel: String,
    findDisabled: Boolean, openDialog: () -> Unit,
    note: String,
    hasCollections: Boolean,
    collections: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Строка привязки узла на всю ширину колонки.
        LinkedRow(
            form, node, displayed, linkedId, linkedLabel, node.label, findDisabled, openDialog,
            Modifier.fillMaxWidth(),
            note,
        )
        // Коллекции — отдельной колонкой под строкой привязки.
        if (hasCollections) {
            // Items in the collections slot are stacked without the outer 12.dp gaps between them.
            Column(verticalArrangement = Arrangement.Top) { collections() }
        }
    }
    // The dialog is a sibling of the column, so it gets none of the 12.dp spacing.
    dialog()
}

/** Выбор сущности в строке привязки; пустой id снимает привязку. */
private fun onLinkedPick(form: Form, node: NodeSpec, pid: String, unused: String) {
    // Only a non-empty id reaches identity(), and the empty string is passed on as null.
    form.controller.pick(node, if (pid.isEmpty()) null else pid.identity())
}

/** Ярлык строки привязки; обязательный узел — через [requiredLabel]. */
@Composable
private fun linkedRowLabel(node: NodeSpec, text: String) {
    // Both branches give an AnnotatedString, so the same Text overload serves required and
    // optional nodes.
    Text(if (node.required) text.requiredLabel() else AnnotatedString(text))
}

/** Текст строки привязки. */
@Composable
private fun linkedRowText(text: String) {
    Text(text)
}

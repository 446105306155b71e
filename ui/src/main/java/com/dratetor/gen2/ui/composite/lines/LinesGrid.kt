/*
 * Draws the lines collection of a composite form and sends every edit back to the form's
 * controller. LinesGrid reads the controller's UI state and decides whether the loaded lines
 * belong to the slot's owner. It then builds one GridView that holds the controller, node,
 * problems, money rule, disabled flag and removability, and every row, card and cell shares it.
 * gridBoxContent uses the space it is given to choose between a table (HeaderRow and LineRowView)
 * and a stack of LineCard. Cell picks one control per column, and each cell change reaches the
 * controller's onCell with the grid, the row key and the column.
 */
package com.dratetor.gen2.ui.composite.lines

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.composite.CollectionSlot
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeFormController
import com.dratetor.gen2.ui.composite.CompositeUiState
import com.dratetor.gen2.ui.composite.LocalSectionTitled
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.requiredLabel
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationshipPicker
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SearchPicker
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.crud.dateKindOf
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.crud.smallWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.format.MoneyRule
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.menu.ShellIcons
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * Weight share of the strike column, added to the total of the field spans. The header spacer and
 * each row's Strike divide this same share by that total, so the columns line up. For example,
 * spans 1, 2 and 1 with removable lines give a total of 4.6, and the strike column gets 0.6/4.6.
 */
private const val REMOVE_WEIGHT = 0.6f

/**
 * Minimum dp per unit of column weight before the table turns into cards. A total weight of 4.6
 * needs 4.6 × 64 = 294.4dp.
 */
private const val MIN_WEIGHT_DP = 64

/**
 * Empty-state text that gridBoxContent shows in both the table and the card layouts.
 */
private const val NO_LINES =
  "No lines yet. Add one, and it is written when this form is saved."

/** Renders a top-level lines collection as a grid: a title row with an add-line button, the
 * fill and line problem alerts, and the boxed list of lines. All mutations go through the
 * slot's controller. While the loaded lines do not belong to the slot's parent id, no rows
 * are shown and the grid is disabled.
 *
 * @param slot the collection slot at a lines node; [CollectionSlot.parentId] is the owner id
 *   the loaded lines must match.
 */
@Composable
fun LinesGrid(slot: CollectionSlot) {
    val controller = slot.controller
    val grid = slot.node
    // Reads the lines spec for this node.
    val spec = grid.lines ?: return // not a lines collection → render nothing
    val state by controller.uiState.collectAsStateWithLifecycle()
    val lines = state.tree.lines[grid.path]
    val ownerId = slot.parentId
    // The owner check runs only when the slot has a parent id. With an empty id, whatever lines
    // are loaded are shown. For example, with owner "42" the grid is stale if the loaded lines are
    // missing or belong to "41".
    val stale = ownerId.isNotEmpty() && (lines == null || lines.owner != ownerId)
    // Stale lines are hidden rather than shown under the wrong owner.
    val rows = if (stale) emptyList() else (lines?.rows ?: emptyList())
    // Staleness also disables the grid, so the add button, the cells and the strike buttons stay
    // inert until the owner's lines arrive.
    val treeDisabled = slot.disabled || stale
    // When orphans are not removed, no strike column or strike button is drawn anywhere in the
    // grid.
    val removable = spec.orphanRemoval
    // The same rule goes to GridView for computed cells and to the footer totals.
    val rule = ruleOf(spec)
    // Tells whether an enclosing section has already titled this grid.
    val sectionTitled = LocalSectionTitled.current
    // Built once per composition and passed to every row, card and cell, so all of them see the
    // same disabled flag and problem map.
    val view =
        GridView(
            controller,
            grid,
            state.problems,
            rule,
            treeDisabled,
            removable,
        )
    // The content description names the whole grid for accessibility even when the visible title
    // is left out.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = grid.label },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the enclosing section already shows a title, the label is not repeated.
            if (!sectionTitled) {
                Text(text = grid.label, style = MaterialTheme.typography.titleMedium)
            }
            // The weighted spacer takes the free width, which pushes the add button to the end of
            // the row.
            Spacer(Modifier.weight(1f))
            // Adds a line; the same action is also bound to a keyboard shortcut.
            TextButton(
                onClick = { controller.addLine(grid) },
                enabled = !treeDisabled,
                modifier =
                    Modifier
                        .semantics { role = Role.Button }
                        .shortcut({ controller.addLine(grid) }, enabled = !treeDisabled),
            ) { Text("+ Add line") }
        }
        HorizontalDivider(Modifier.padding(bottom = 8.dp))
        // Fill problem for this grid: non-blocking and dismissible.
        val fillProblem = state.fillProblems[grid.path]
        if (fillProblem != null) {
            // Closing the alert asks the controller to clear the problem; the alert stays until
            // the state changes.
            Alert(
                text = "A line could not be filled in: $fillProblem",
                kind = AlertKind.WARNING,
                onClose = { controller.dismissFillProblem(grid) },
            )
            Spacer(Modifier.size(8.dp))
        }
        // Line problem for this grid: non-blocking warning without a dismiss action.
        val linesProblem = state.linesProblems[grid.path]
        if (linesProblem != null) {
            Alert(
                text = linesProblem,
                kind = AlertKind.WARNING,
            )
            Spacer(Modifier.size(8.dp))
        }
        // BoxWithConstraints supplies the maxWidth that gridBoxContent compares against the column
        // weight.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The branches are checked in order, so a stale grid shows nothing even when rows are
            // empty. From this call, gridBoxContent receives only non-empty, non-stale rows.
            when {
                // Lines of another owner are still loaded: render nothing until the data arrives.
                stale -> Unit
                rows.isEmpty() -> Text("No lines yet", style = MaterialTheme.typography.bodySmall)
                else ->
                    gridBoxContent(
                        grid = grid,
                        removable = removable,
                        stale = stale,
                        rows = rows,
                        view = view,
                        spec = spec,
                        rule = rule,
                        state = state,
                        scope = this,
                    )
            }
        }
    }
}

/**
 * Secondary-colour body text used for status and empty messages inside the grid.
 */
@Composable
private fun Muted(text: String, modifier: Modifier = Modifier) = Text(
    text,
    modifier = modifier,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
)

/** Names of the composite's fields, followed by a spacer for the strike column where lines are removable. */
@Composable
private fun HeaderRow(view: GridView, weight: Float) {
    // Each header cell gets its column's span divided by the total weight, the same share
    // LineRowView gives its cell. Header and values therefore stay aligned.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Required columns get the requiredLabel rendering; the others keep their plain label.
        view.grid.fields.forEach { column ->
            Text(
                text = if (column.markedRequired) requiredLabel(column.label) else AnnotatedString(column.label),
                modifier = Modifier.weight(column.span / weight).padding(horizontal = 6.dp),
                style = MaterialTheme.typography.labelLarge,
                textAlign = if (alignsRight(column)) TextAlign.End else TextAlign.Start,
            )
        }
        // Leaves empty room over the strike column so the field headers do not stretch across it.
        if (view.removable) Spacer(Modifier.weight(REMOVE_WEIGHT / weight))
    }
}

/** One line's cells at the composite's own widths; a removed line shows dimmed. */
@Composable
private fun LineRowView(view: GridView, row: LineRow, index: Int, weight: Float) {
    // A removed line stays on screen at half opacity, so it can still be kept before saving.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .alpha(if (row.removed) 0.5f else 1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cells are drawn in field order with their span share, matching HeaderRow.
        view.grid.fields.forEach { column ->
            Cell(view, row, index, column, Modifier.weight(column.span / weight).padding(horizontal = 6.dp))
        }
        // Must keep the same share as the header spacer.
        if (view.removable) Strike(view, row, index, Modifier.weight(REMOVE_WEIGHT / weight))
    }
}

/**
 * Groups fields into card rows. A field that is not short sits alone, and two short fields in a
 * row share one row. A short field followed by a long one, or left at the end, sits alone. For
 * example, short A, short B, long C, short D become [A,B], [C], [D]. Field order is kept.
 */
private fun cardRows(columns: List<CompositeFieldSpec>): List<List<CompositeFieldSpec>> {
    val out = mutableListOf<List<CompositeFieldSpec>>()
    var pending: CompositeFieldSpec? = null
    for (column in columns) {
        // Any waiting short field is written out before the long field, so the original order is
        // kept.
        if (!isShort(column)) {
            pending?.let { out.add(listOf(it)) }
            pending = null
            out.add(listOf(column))
        }
        else if (pending == null) pending = column
        else {
            out.add(listOf(pending, column))
            pending = null
        }
    }
    // A short field left over at the end becomes a row on its own.
    pending?.let { out.add(listOf(it)) }
    return out
}

@Composable
private fun Strike(view: GridView, row: LineRow, index: Int, modifier: Modifier) {
    val label = if (row.removed) "Keep line ${index + 1}" else "Remove line ${index + 1}"
    // The same strike call is used to remove and to keep a line. The lambda is remembered per view
    // and row, so it is rebuilt when either changes.
    val strike: () -> Unit = remember(view, row) { { view.controller.strike(view.grid, row.key) } }

    Row(modifier = modifier, horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        Tooltip(if (row.removed) "Keep this line" else "Remove this line when the form is saved") {
            strikeButton(view, label, strike, row)
        }
    }
}

// Draws one editable cell of a line, choosing a control by the column's kind and the row's state.
@Composable
private fun Cell(view: GridView, row: LineRow, index: Int, column: CompositeFieldSpec, modifier: Modifier) {
    // The when branches are checked in order. A computed column is always read-only text, even
    // when its control is REFERENCE.
    val controller = view.controller
    val grid = view.grid
    val value = row.value(column.name)
    // A cell is disabled when the whole grid is inert, the line is struck, or the column is
    // read-only.
    val disabled = view.disabled || row.removed || column.readOnly
    // The error comes from the shared problem map, looked up by this cell's path.
    val error = view.problems[cellPath(grid, row, column)]
    val cellName = "${column.label} line ${index + 1}"
    // The text of a struck line is crossed out, on top of the dimming applied by the row.
    val strike = if (row.removed) TextDecoration.LineThrough else null

    val relationship = column.relationship
    when {
        // Derived values computed from the row.
        column.compute != null -> FigureText(computedText(column, row, view.rule), strike, modifier, end = true)
        column.control == Control.REFERENCE && relationship != null -> {
            // From the picker's own change callback, only an empty id is acted on, and it clears
            // the cell. Picks of non-empty ids arrive through pickRow.
            val editCell: (String, String?) -> Unit = { pid, _ -> onPickerValue(controller, grid, row, column, pid, "") }
            // Passes the whole picked row on, so the controller gets its id, its label and the row
            // itself.
            val pickRow: (JsonObject) -> Unit = { picked -> onPickerValue(controller, grid, row, column, relationship, picked) }
            // A relationship with a search dialog gets the search picker; otherwise the inline picker.
            val dialog = relationship.search
            // A relationship with a search dialog gets the search picker; otherwise the inline
            // picker is used.
            if (dialog != null) {
                SearchPicker(
                    relationship = relationship,
                    search = dialog,
                    value = value,
                    valueLabel = row.labels[column.name],
                    onChange = editCell,
                    modifier = modifier,
                    enabled = !disabled,
                    error = error,
                    required = column.markedRequired,
                    onRow = pickRow,
                    label = column.label,
                )
            } else {
                RelationshipPicker(
                    relationship = relationship,
                    value = value,
                    valueLabel = row.labels[column.name],
                    onChange = editCell,
                    modifier = modifier,
                    enabled = !disabled,
                    error = error,
                    required = column.markedRequired,
                    onRow = pickRow,
                    label = column.label,
                )
            }
        }
        column.control == Control.REFERENCE -> {
            // With no relationship to pick from, the cell shows the stored label if there is one,
            // or else the raw value, read-only.
            val shown = row.labels[column.name] ?: value
            FigureText(shown, strike, modifier)
        }
        // Label columns show formatted text and are right-aligned when alignsRight says so.
        isLabel(column) -> FigureText(labelText(column, value), strike, modifier, end = alignsRight(column))
        column.options.isNotEmpty() -> {
            // An empty option is put in front so a selection can be cleared; choosing it stores an
            // empty string.
            val options = listOf(SelectOption("", "—")) +
                column.options.map { SelectOption(it.value, it.label) }
            SelectField(
                label = cellName,
                value = value,
                options = options,
                onSelect = { selected -> onTextChange(controller, grid, row, column, selected) },
                modifier = modifier,
                enabled = !disabled,
                error = error,
                role = ShortcutRole.FIELD,
                required = column.markedRequired,
            )
        }
        column.control == Control.CHECKBOX -> {
            Row(
                modifier = modifier,
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Only the exact string "true" counts as checked; unchecking stores "false".
                Checkbox(
                    checked = value == "true",
                    onCheckedChange = { checked ->
                        onToggleChange(controller, grid, row, column, checked)
                    },
                    enabled = !disabled,
                    modifier = Modifier.semantics { contentDescription = cellName },
                )
            }
        }
        // Any control that dateKindOf maps to a date kind gets a DateField of that kind.
        dateKindOf(column.control) != null -> {
            DateField(
                label = cellName,
                value = value,
                onValue = { text -> onTextChange(controller, grid, row, column, text) },
                kind = dateKindOf(column.control)!!,
                modifier = modifier,
                enabled = !disabled,
                error = error,
                required = column.markedRequired,
                textStyle = MaterialTheme.typography.bodyMedium.copy(textDecoration = strike),
            )
        }
        else -> OutlinedTextField(
            value = value,
            onValueChange = { text -> onTextChangeIfEnabled(disabled, controller, grid, row, column, text) },
            enabled = !disabled,
            singleLine = true,
            isError = error != null,
            textStyle = MaterialTheme.typography.bodyMedium.copy(textDecoration = strike),
            keyboardOptions = KeyboardOptions(
                keyboardType = when (column.control) {
                    Control.INTEGER -> KeyboardType.Number
                    Control.DECIMAL -> KeyboardType.Decimal
                    else -> KeyboardType.Text
                },
            ),
            supportingText = error?.let { { errorText(cellName, it) } },
            placeholder = { Text(column.label) },
            modifier = modifier.semantics { contentDescription = cellName }.shortcut(
                role = ShortcutRole.FIELD,
                required = column.markedRequired,
                enabled = !disabled,
            ),
        )
    }
}

/**
 * The line-items grid on a composite form (master/detail).
 *
 * On a wide screen it is a table with a header row, and a stack of cards
 * where the window or the space it is given is too narrow for the table.
 * A footer with the totals follows when the spec has any.
 */
@Composable
private fun gridBoxContent(
    grid: NodeSpec,
    removable: Boolean,
    stale: Boolean,
    rows: List<LineRow>,
    view: GridView,
    spec: LinesSpec,
    rule: MoneyRule,
    state: CompositeUiState,
    scope: BoxWithConstraintsScope,
) {
    // Lays out the rows inside the BoxWithConstraints scope given by LinesGrid and adds the totals
    // footer.
    val node = grid
    // Waiting means the lines are stale and none are held yet.
    val waiting = stale && rows.isEmpty()

    with(scope) {
        // Column weight: the spans of the fields, plus room for the remove action.
        val weight = node.fields.sumOf { it.span } + if (removable) REMOVE_WEIGHT else 0f
        // Cards when the window is under smallWidth, or when the space here is
        // narrower than 64dp per unit of column weight.
        val cards = windowWidth() < smallWidth || maxWidth < (weight * MIN_WEIGHT_DP).dp

        // Cards get 12dp gaps between them; table rows carry their own vertical padding instead.
        Column(verticalArrangement = Arrangement.spacedBy(if (cards) 12.dp else 0.dp)) {
            // The "Reading" message is held back when a line problem is already showing for this
            // grid.
            if (waiting && state.linesProblems[node.path] == null) {
                Muted("Reading the ${node.label.lowercase(Locale.ROOT)}\u2026")
            } else if (cards) {
                if (rows.isEmpty()) {
                    Muted(NO_LINES)
                }
                // key(row.key) ties each card's composition state to its row key rather than its
                // position, so adding or striking lines keeps the state with the right line.
                rows.forEachIndexed { index, row ->
                    key(row.key) {
                        LineCard(view, row, index)
                    }
                }
            } else {
                // The same total weight drives the header and every line row.
                HeaderRow(view, weight)
                HorizontalDivider()
                if (rows.isEmpty()) {
                    Muted(
                        NO_LINES,
                        Modifier.padding(vertical = 12.dp)
                    )
                }
                rows.forEachIndexed { index, row ->
                    key(row.key) {
                        LineRowView(view, row, index, weight)
                    }
                }
            }
            // A footer is drawn only when the spec lists totals. The divider is drawn only in
            // table mode, since cards are already boxed.
            if (spec.totals.isNotEmpty()) {
                if (!cards) {
                    HorizontalDivider()
                }
                // Footer totals are read from the whole tree's values, not from the rows of this
                // grid.
                Foot(spec, state.tree.values, rule)
            }
        }
    }
}

// Card for a single line: a header with the line number and removal control,
// followed by the line's fields laid out in rows.
@Composable
private fun LineCard(view: GridView, row: LineRow, index: Int, modifier: Modifier = Modifier) {
    // The card header carries the 1-based line number and, when lines are removable, the strike
    // button without a weight.
    OutlinedCard(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "LINE ${index + 1}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textDecoration = if (row.removed) TextDecoration.LineThrough else null,
                )
                Spacer(Modifier.weight(1f))
                if (view.removable) {
                    Strike(view, row, index, Modifier)
                }
            }
            // cardRows decides which fields share a row.
            for (pair in cardRows(view.grid.fields)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (column in pair) {
                        // A lone short field takes only half the row width.
                        Column(Modifier.weight(if (pair.size == 1 && isShort(column)) 0.5f else 1f)) {
                            Text(
                                if (column.markedRequired) requiredLabel(column.label) else AnnotatedString(column.label),
                                modifier = Modifier.padding(bottom = 4.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Cell(view, row, index, column, Modifier.fillMaxWidth())
                        }
                        // The empty half keeps a lone short field at half width on the left.
                        if (pair.size == 1 && isShort(column)) {
                            Spacer(Modifier.weight(0.5f))
                        }
                    }
                }
            }
        }
    }
}

/** Strike button: shows undo for a removed line and minus otherwise. */
@Composable
private fun strikeButton(view: GridView, a11y: String, onStrike: () -> Unit, row: LineRow) =
    IconButton(
        onClick = onStrike,
        modifier = Modifier.semantics { contentDescription = a11y }
            .shortcut(onStrike, enabled = !view.disabled),
        enabled = !view.disabled,
    ) {
        // The icon has no description of its own because the button's semantics already carry the
        // label.
        Icon(
            imageVector = if (row.removed) ShellIcons.undo else ShellIcons.minus,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

/** Clears the cell when the picker's id is emptied; the label is not used. */
private fun onPickerValue(
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    id: String,
    label: String,
) {
    // Any non-empty id is ignored here and the label parameter is never read.
    if (id.isEmpty()) controller.onCell(grid, row.key, col, "")
}

/** Stores a picked row's id, its label (or null when empty) and the row itself in the cell. */
private fun onPickerValue(
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    relationship: RelationshipSpec,
    rowValue: JsonObject,
) {
    // A picked row with no id stores an empty string, and an empty display label is stored as
    // null.
    controller.onCell(
        grid = grid,
        key = row.key,
        column = col,
        value = rowValue.pid() ?: "",
        label = rowLabel(rowValue, relationship.displayFields).ifEmpty { null },
        picked = rowValue,
    )
}

/**
 * Passes the raw text straight to the controller with no trimming or parsing.
 */
private fun onTextChange(
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    value: String,
) = controller.onCell(grid, row.key, col, value)

/**
 * Stores "true" or "false", the same strings the checkbox's checked test compares against.
 */
private fun onToggleChange(
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    checked: Boolean,
) = controller.onCell(grid, row.key, col, checked.toString())

/** Shows the field's error for this value, then the value itself. */
@Composable
private fun errorText(errKey: String, message: String) {
    // Used as a text field's supporting text: the field error is passed to ShownError with the
    // cell name, then the message is shown as plain text.
    ShownError(fieldError(errKey, message))
    Text(message)
}

/** Column header label on one clipped line. */
@Composable
private fun columnLabel(col: CompositeFieldSpec) =
    Text(col.label, maxLines = 1, overflow = TextOverflow.Clip)

/** Text edits are dropped while the cell is inert. */
private fun onTextChangeIfEnabled(
    disabled: Boolean,
    controller: CompositeFormController,
    grid: NodeSpec,
    row: LineRow,
    col: CompositeFieldSpec,
    value: String,
) {
    // Ignores the change entirely while disabled; the field keeps the value it had.
    if (!disabled) controller.onCell(grid, row.key, col, value)
}

/** Footer totals, each as its label followed by the bold formatted value. */
@Composable
internal fun FlowRowScope.footItems(spec: LinesSpec, footTotals: Map<String, String>, moneyRule: MoneyRule) =
    spec.totals.forEach { t ->
        val total = footTotals[t.targetPath].orEmpty()
        // A total's own rule takes precedence over the grid's money rule.
        val levelRule = t.rule ?: moneyRule
        val shown = footText(total, levelRule)
        // The accessible description is the label and the value without the colon. For example,
        // "Total: 12.50" is read as "Total 12.50".
        Text(
            buildAnnotatedString {
                append("${t.label}: ")
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(shown) }
            },
            modifier = Modifier.semantics { contentDescription = "${t.label} $shown" },
            style = MaterialTheme.typography.bodyMedium,
        )
    }

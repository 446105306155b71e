package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.hintLabel
import com.dratetor.gen2.ui.common.rememberOwnedText
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import com.dratetor.gen2.ui.common.Tooltip
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.style.TextOverflow
import com.dratetor.gen2.ui.common.BoxHint
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import com.dratetor.gen2.ui.common.MENU_ROW
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.yield
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import com.dratetor.gen2.ui.keys.ShortcutAction
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import com.dratetor.gen2.ui.keys.ShortcutLayer

/** Default page size of the picker search. */
private const val PAGE = 20

/** Debounce applied while the user types. */
private const val DEBOUNCE_MS = 250L

/** Grace period before the dropdown closes after focus leaves. */
private const val CLOSE_GRACE_MS = 200L

/**
 * A text field that picks a related record. [value] is the selected id; [onChange] receives the
 * picked id together with a display label. When [valueLabel] is absent, a non-empty [value] is
 * looked up to find its label. Typing searches the related records and offers them in a dropdown
 * that can be driven with the arrow keys, Enter and Escape.
 */
@Composable
fun RelationshipPicker(
    relationship: RelationshipSpec,
    value: String,
    valueLabel: String?,
    onChange: (id: String, label: String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
    /**
     * Render the field as required (the label gets a star). Defaults to the relationship not being
     * [RelationshipSpec.nullable].
     */
    required: Boolean = !relationship.nullable,
    /**
     * Code of a record to pre-select once while [value] is empty: the first fetched row with that
     * code is applied through [onChange]. When none matches or the search fails, the field stays empty.
     */
    defaultCode: String? = null,
    /**
     * Page size for the picker search. `null` keeps the default ([PAGE]).
     */
    limit: Int? = null,
    /**
     * The field label. Defaults to the relationship's own [RelationshipSpec.label].
     */
    label: String? = relationship.label,
    /**
     * The shortcut role of the field.
     */
    role: ShortcutRole? = ShortcutRole.FIELD,
    onRow: ((JsonObject) -> Unit)? = null, // when set, replaces the default row pick
    /**
     * Row ids hidden from the options: a client-side filter on the fetched page.
     */
    exclude: Set<String> = emptySet(),
    /**
     * Render the floating [label]. `false` hides it.
     */
    showLabel: Boolean = true,
    /**
     * Text shown inside the empty field.
     */
    placeholder: String? = null,
    /**
     * Content shown at the field's start.
     */
    leading: @Composable (() -> Unit)? = null,
    /**
     * When set, it is shown in the placeholder slot and the label takes the hint position.
     */
    hint: String? = null,
) {
    val picker = relationship.picker
    val repository: EntityRepository = koinInject()
    val sessions: SessionStore = koinInject()
    val session by sessions.session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val change = rememberUpdatedState(onChange)
    val currentValue = rememberUpdatedState(value)
    // An empty string means the user cleared the text while typing. That is different from null,
    // which means the user is not typing.
    val typingState = remember { mutableStateOf<String?>(null) } // null = not typing
    val focused = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val options = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val highlighted = remember { mutableIntStateOf(0) }
    // Keyed on value, so a label looked up for an earlier id is dropped as soon as the id changes
    // and never shown for the new one.
    val looked = remember(value) { mutableStateOf<String?>(null) }
    // Set once a default code has been applied.
    val defaulted = remember { mutableStateOf(false) }
    val anchorWidth = remember { mutableIntStateOf(0) }
    val pageSize = limit ?: PAGE

    // Resolve the visible label for a pre-set value, but only when no explicit label was given.
    LaunchedEffect(value, valueLabel, picker) {
        if (picker != null && value.isNotEmpty() && valueLabel == null) {
            looked.value = try {
                // When the lookup finds no row the label stays null, and the field falls back to
                // the raw id.
                repository.lookup(picker, value)?.rowLabel(picker.displayFields)
            } catch (e: ServerException) {
                null
            }
        }
    }

    // Applies [defaultCode]: the first fetched row whose code matches is forwarded through
    // [onChange] like a pick. Failures leave the field empty.
    LaunchedEffect(defaultCode, picker, enabled) {
        // Value is not an effect key; it is read when the effect starts and again after the fetch.
        if (picker == null || defaulted.value || !enabled) return@LaunchedEffect
        val code = defaultCode?.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        if (value.isNotEmpty()) return@LaunchedEffect // defaults never overwrite an entered value
        try {
            // The tenant is read when the effect runs. A later session change does not restart the
            // effect.
            val tenant = session?.tenantCode
            // The default is looked for only in the first PAGE rows returned for the code.
            val rows = repository.options(picker, code, PAGE, tenant)
            // Only an exact match on the row's "code" field counts, because the search may also
            // return rows that match the code only in part.
            val match = rows.firstOrNull { (it["code"] as? JsonPrimitive)?.contentOrNull == code } ?: return@LaunchedEffect // no match -> stay empty
            if (currentValue.value.isNotEmpty()) return@LaunchedEffect // a value chosen meanwhile is kept
            // Set only after a match, so a miss or a failure lets a later change of defaultCode or
            // enabled try again. Once it is set, no further default is applied for the life of
            // this composable.
            defaulted.value = true
            change.value(match.pid().orEmpty(), match.rowLabel(picker.displayFields))
        } catch (e: ServerException) {
            // a failed default lookup leaves the field empty
        }
    }

    // Fetch the page of matching records as the user types (or when the dropdown opens).
    val query = typingState.value.orEmpty()
    LaunchedEffect(expanded.value, query, picker) {
        if (expanded.value && picker != null) {
            // Only typing waits for the debounce; a null typingState means focus opened the
            // dropdown, so it loads at once. Each keystroke changes query and restarts this
            // effect, which cancels the pending delay.
            if (typingState.value != null) delay(DEBOUNCE_MS) // debounce typing; an open-load runs immediately
            loading.value = true
            failure.value = null
            try {
                val tenant = session?.tenantCode
                options.value = repository.options(picker, query, pageSize, tenant)
                // A new page always starts with the first row highlighted.
                highlighted.intValue = 0
            } catch (e: ServerException) {
                failure.value = e.message
                // Rows are cleared on failure so Enter cannot pick a row from an earlier query.
                options.value = emptyList()
            } finally {
                // This also runs when a restart cancels the fetch, so loading never stays stuck at
                // true.
                loading.value = false
            }
        }
    }

    // What the user is typing; otherwise the given or looked-up label, falling back to the raw value.
    val shown = typingState.value
        ?: if (value.isEmpty()) "" else valueLabel ?: looked.value ?: value

    // Applies a picked row.
    val pick = remember(change, picker, onRow) {
        { row: JsonObject ->
            if (onRow != null) {
                // A custom handler gets the row as is. The typed text and the open dropdown are
                // left unchanged.
                onRow(row)
            } else {
                change.value(row.pid().orEmpty(), row.rowLabel(picker?.displayFields.orEmpty()))
                // Clearing typingState makes the field show the picked label again instead of the
                // typed text.
                typingState.value = null
                expanded.value = false
            }
        }
    }
    // Hide excluded rows: a client-side filter of the fetched page.
    val offered = if (exclude.isEmpty()) options.value
    else options.value.filter { it.pid() !in exclude }
    // An error passed in by the caller takes precedence over a failed search.
    val message = error ?: failure.value
    val shownLabel = if (required && label != null) "$label *" else label

    val hover = remember { MutableInteractionSource() }
    val hovered = hover.collectIsHoveredAsState()

    // Remembered without keys, so the text state always sees the same callback. The two state
    // holders it captures never change.
    val onTextChange = remember { { t: String -> relationshipTypingChanged(typingState, expanded, t) } }
    val textField = rememberOwnedText(shown, onTextChange)

    Box(modifier = modifier.hoverable(hover), contentAlignment = Alignment.TopStart) {
        val labelContent: (@Composable TextFieldLabelScope.() -> Unit)? =
            if (!showLabel) null else {
                { relationshipPickerLabel(shownLabel.orEmpty()) }
            }
        // [hint] moves the label into the hint position and fills the placeholder slot.
        val labelPosition =
            if (hint != null) hintLabel else TextFieldLabelPosition.Attached()
        val placeholderContent: (@Composable () -> Unit)? = when {
            hint != null -> {{ relationshipPickerHint(hint) }}
            placeholder == null -> null
            else -> {{ relationshipPickerValueText(placeholder) }}
        }
        val supportingContent: (@Composable () -> Unit)? =
            if (message == null) null else {{ relationshipPickerError(label.orEmpty(), message) }}
        // A disabled field shows a fixed trailing icon instead of the picker actions.
        val trailingContent: @Composable () -> Unit =
            if (enabled) {
                {
                    relationshipPickerTrailing(value, change, label.orEmpty(), focused, hovered, typingState, expanded)
                }
            } else {
                { Icon(Icons.Default.Lock, contentDescription = null) }
            }

        OutlinedTextField(
                state = textField.state,
                modifier = Modifier.fillMaxWidth()
                    // measured field width, used for the dropdown width
                    .onGloballyPositioned { anchorWidth.intValue = it.size.width }
                    .onFocusChanged { f ->
                        focused.value = f.hasFocus
                        // Gaining focus opens the dropdown, and the fetch effect then loads the
                        // first page at once.
                        if (f.hasFocus) expanded.value = true
                        else scope.launch {
                            // Focus is checked again after the grace period, so focus that comes
                            // back within 200 ms keeps the dropdown open and keeps the typed text.
                            delay(CLOSE_GRACE_MS)
                            if (!focused.value) {
                                expanded.value = false
                                typingState.value = null
                            }
                        }
                    }
                    // keyboard picking: ↑/↓ move the highlighted option, Enter picks it, Esc closes.
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && expanded.value) {
                            // Keys are handled only while the dropdown is open. Otherwise false
                            // lets them reach the field and its shortcuts.
                            when (event.key) {
                                Key.DirectionDown -> {
                                    // The bound is clamped at 0 so an empty list gives 0, not -1.
                                    // With 3 rows offered the index stops at 2.
                                    highlighted.intValue = (highlighted.intValue + 1)
                                        .coerceAtMost(offered.lastIndex.coerceAtLeast(0))
                                    true
                                }
                                Key.DirectionUp -> {
                                    highlighted.intValue = (highlighted.intValue - 1).coerceAtLeast(0)
                                    true
                                }
                                Key.Enter, Key.NumPadEnter -> {
                                    // The exclude filter can leave highlighted past the end of
                                    // offered, so getOrNull is used. Enter is consumed even when
                                    // nothing is picked.
                                    offered.getOrNull(highlighted.intValue)?.let { pick(it) }
                                    true
                                }
                                Key.Escape -> {
                                    expanded.value = false
                                    typingState.value = null
                                    true
                                }
                                else -> false
                            }
                        } else {
                            false
                        }
                    }
                    .semantics {
                        if (label != null) contentDescription = label
                    }
                    .shortcut(role = role, required = required, enabled = enabled, textEntry = true),
                enabled = enabled,
                readOnly = false,
                labelPosition = labelPosition,
                label = labelContent,
                placeholder = placeholderContent,
                leadingIcon = leading,
                trailingIcon = trailingContent,
                supportingText = supportingContent,
                isError = message != null,
                inputTransformation = textField.input,
                lineLimits = TextFieldLineLimits.SingleLine,
            )

        // The menu opens only when the field is enabled and has a picker, even if expanded is
        // true. A non-focusable popup leaves keyboard focus in the field, so the arrow keys still
        // arrive there.
        AppMenu(
            expanded = expanded.value && enabled && picker != null,
            onDismissRequest = { expanded.value = false; typingState.value = null },
            modifier = Modifier
                .width(with(LocalDensity.current) { anchorWidth.intValue.toDp() })
                .heightIn(max = 320.dp),
            properties = PopupProperties(focusable = false),
        ) { RelationshipMenuItems(offered, loading, pick, picker, highlighted) }
    }
}

/** A [RelationshipPicker] with a search button that opens a [SearchDialog] for the
 *  relationship's target entity.
 *
 *  @param relationship the relationship describing the target.
 *  @param search the search-dialog spec; its limit is also passed to the picker.
 *  @param value the current value.
 *  @param valueLabel the display label for [value].
 *  @param onChange called with `(newValue, newLabel)` on pick.
 *  @param enabled whether the picker and the search button are enabled.
 *  @param error optional error text.
 *  @param defaultCode optional default code passed to the picker.
 *  @param required defaults to true when the relationship is not nullable.
 *  @param label defaults to the relationship's label.
 *  @param onRow optional row callback passed to the picker and to the search-dialog selection.
 *  @param placeholder optional placeholder passed to the picker.
 */
@Composable
fun SearchPicker(
    relationship: RelationshipSpec,
    search: SearchDialogSpec,
    value: String,
    valueLabel: String?,
    onChange: (newValue: String, newLabel: String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
    defaultCode: String? = null,
    required: Boolean = !relationship.nullable,
    label: String? = relationship.label,
    showLabel: Boolean = true,
    onRow: ((JsonObject) -> Unit)? = null,
    placeholder: String? = null,
) {
    val registry: EntityRegistry = koinInject()
    // This can be null, and then only the picker is shown.
    val target = registry.find(relationship.target)
    // The dialog starts closed. Plain remember keeps this across recompositions but not across
    // saved-state restoration.
    val openState = remember { mutableStateOf(false) }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the picker all the width the search button does not use. search.limit
        // also caps the picker's source.
        RelationshipPicker(
            relationship = relationship,
            value = value,
            valueLabel = valueLabel,
            onChange = onChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            error = error,
            required = required,
            defaultCode = defaultCode,
            limit = search.limit,
            label = label,
            showLabel = showLabel,
            onRow = onRow,
            placeholder = placeholder,
        )
        // The search button and dialog are only available when the target entity is registered.
        if (target != null) {
            // The row aligns to the top, so this padding sets how far the button sits below the
            // row's top edge.
            Box(
                modifier = Modifier.padding(top = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Tooltip(
                    text = "Find a ${target.label}",
                ) {
                    SearchPickerButton(relationship, enabled, openState)
                }
            }
            if (isSearchOpen(openState)) {
                // No keys are needed because the lambda only captures openState, which is
                // remembered and so stays the same object across recompositions.
                val dismissSearch = remember { { setSearchOpen(openState, false) } }
                // Keyed on onChange, relationship and onRow so a recomposition with new callbacks
                // rebuilds the lambda instead of keeping the old ones.
                val selectRow = remember(onChange, relationship, onRow) {
                    { row: JsonObject -> onSearchRowPicked(onChange, relationship, onRow, openState, row) }
                }
                // The title always uses relationship.label, even when a different label is passed
                // in.
                SearchDialog(
                    target = target,
                    search = search,
                    label = relationship.label,
                    onClose = dismissSearch,
                    onPick = selectRow,
                )
            }
        }
    }
}

// State helpers for the relationship and search pickers, the row-selection handler, and the
// composable pieces of the relationship picker's label, hint, value, error and trailing icons.
private fun setRelationshipDefaulted(
    defaulted: MutableState<Boolean>,
    value: Boolean,
) {
    defaulted.value = value
}

private fun isRelationshipHovered(hovered: State<Boolean>): Boolean =
    hovered.value

private fun relationshipWidth(
    width: MutableIntState,
): Int =
    width.intValue

private fun setRelationshipWidth(
    width: MutableIntState,
    value: Int,
) {
    width.intValue = value
}

private fun setRelationshipTyping(typing: MutableState<String?>, value: String?) {
    typing.value = value
}

private fun setRelationshipExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun isRelationshipExpanded(expanded: State<Boolean>): Boolean = expanded.value

private fun isRelationshipFocused(focused: State<Boolean>): Boolean = focused.value

private fun relationshipPickerChange(change: State<(String, String) -> Unit>) = change.value

private fun isSearchOpen(
    open: MutableState<Boolean>,
): Boolean =
    open.value

private fun setSearchOpen(
    open: MutableState<Boolean>,
    value: Boolean,
) {
    open.value = value
}

private fun searchDialogState(
    state: State<ListUiState>,
): ListUiState =
    state.value

private fun relationshipRowSelected(
    picker: PickerSpec?,
    onRow: ((JsonObject) -> Unit)?,
    change: State<(String, String) -> Unit>,
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
    row: JsonObject,
) {
    // The row's pid becomes the id and its label is built from the picker's display fields; a
    // missing pid sends an empty id, and a null picker labels with no fields.
    val onChange = relationshipPickerChange(change)
    onChange.invoke(
        row.pid() ?: "",
        row.rowLabel(picker?.displayFields ?: emptyList()),
    )
    // Order matters: the change is reported first, then the row callback, then typed text is
    // dropped so the field shows the chosen label, and finally the dropdown closes.
    onRow?.invoke(row)
    setRelationshipTyping(typing, null)
    setRelationshipExpanded(
        expanded,
        false,
    )
}

private fun relationshipTypingChanged(
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
    text: String,
) {
    // Any edit reopens the dropdown, even after it was closed by a selection.
    setRelationshipTyping(typing, text)
    setRelationshipExpanded(
        expanded,
        true,
    )
}

@Composable
private fun TextFieldLabelScope.relationshipPickerLabel(
    shownLabel: String,
) {
    Text(shownLabel)
}

@Composable
private fun relationshipPickerHint(
    text: String,
) {
    BoxHint(text)
}

@Composable
private fun relationshipPickerValueText(
    text: String,
) {
    Text(
        text = text,
        maxLines = 1,
        overflow = TextOverflow.Clip,
    )
}

@Composable
private fun relationshipPickerError(
    label: String,
    text: String,
) {
    // The error is both reported through ShownError and drawn under the field.
    ShownError(fieldError(label, text))
    Text(text)
}

private fun SemanticsPropertyReceiver.relationshipClearDescription(
    label: String,
) {
    contentDescription = "Clear $label"
}

private fun SemanticsPropertyReceiver.relationshipOpenDescription(
    label: String,
) {
    contentDescription = "Open $label"
}

@Composable
private fun relationshipPickerTrailing(
    value: String,
    change: State<(String, String) -> Unit>,
    label: String,
    focused: MutableState<Boolean>,
    hovered: State<Boolean>,
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The clear button only shows for a non-empty value while focused or hovered.
        if (value.isNotEmpty() && (isRelationshipFocused(focused) || isRelationshipHovered(hovered))) {
            // Clearing sends an empty id and label and drops typed text, but leaves the dropdown's
            // open state as it is.
            val onClear = remember(change) {
                {
                    relationshipPickerChange(change)("", "")
                    setRelationshipTyping(typing, null)
                }
            }
            // Keyed on label so the spoken description follows a renamed field.
            val clearDescription = remember<SemanticsPropertyReceiver.() -> Unit>(label) {
                { relationshipClearDescription(label) }
            }
            IconButton(
                onClick = onClear,
                modifier = Modifier
                    .size(32.dp)
                    .semantics(properties = clearDescription),
            ) {
                // Null here because the button's semantics already carry the description; a second
                // one would be announced twice.
                Icon(Icons.Filled.Close, contentDescription = null)
            }
        }
        // The toggle reads the current expanded value on each click, so one remembered lambda
        // serves every recomposition.
        val onToggle = remember {
            { setRelationshipExpanded(expanded, !isRelationshipExpanded(expanded)) }
        }
        val openDescription = remember<SemanticsPropertyReceiver.() -> Unit>(label) {
            { relationshipOpenDescription(label) }
        }
        IconButton(
            onClick = onToggle,
            modifier = Modifier
                .size(32.dp)
                .semantics(properties = openDescription),
        ) {
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
    }
}

private val loadingContent: @Composable () -> Unit = {
    Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

private val emptyContent: @Composable () -> Unit = {
    Text("No matches", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

private val searchIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        contentDescription = "Find"
    )
}

// Records the field's measured width so the menu can match it.
private fun onRelationshipFieldPlaced(width: MutableIntState, coordinates: LayoutCoordinates) {
    // Width in pixels, as measured by layout.
    width.intValue = coordinates.size.width
}

// Opens the menu on focus; on blur, closes it after pending work (such as a menu click) has run.
private fun onRelationshipFocusChanged(
    scope: CoroutineScope,
    focused: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    state: FocusState
) {
    // Stored first, so a close launched by an earlier blur sees the newest focus state.
    focused.value = state.isFocused
    if (state.isFocused) {
        expanded.value = true
    } else {
        scope.launch {
            // Suspending once lets already-queued work, such as a menu item's click, run before
            // the menu closes; focus is then checked again, since it may have come back in the
            // meantime.
            yield()
            if (!focused.value) {
                expanded.value = false
                // Leaving the field also clears the typing flag, but only when the menu actually
                // closes.
                typing.value = false
            }
        }
    }
}

private fun describeRelationshipField(label: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = label
}

@Composable
private fun RelationshipRowText(row: JsonObject, picker: PickerSpec?) {
    // With no picker, an empty field list is passed to rowLabel.
    Text(rowLabel(row, picker?.displayFields ?: emptyList()))
}

// Menu content: a disabled loading or empty row, or one item per offered row with the highlighted one shaded.
@Composable
private fun ColumnScope.RelationshipMenuItems(
    offered: List<JsonObject>,
    loading: MutableState<Boolean>,
    pick: (JsonObject) -> Unit,
    picker: PickerSpec?,
    highlighted: MutableIntState
) {
    // The loading row shows only while nothing is offered; once rows exist they are listed even if
    // loading is still true.
    if (offered.isEmpty() && loading.value) {
        DropdownMenuItem(text = loadingContent, onClick = {}, enabled = false)
    } else if (offered.isEmpty()) {
        DropdownMenuItem(text = emptyContent, onClick = {}, enabled = false)
    } else {
        offered.forEachIndexed { index, row ->
            DropdownMenuItem(
                text = { RelationshipRowText(row, picker) },
                onClick = { pick(row) },
                modifier = (if (index == highlighted.intValue) {
                    Modifier.background(MaterialTheme.colorScheme.surfaceContainerHighest)
                } else {
                    Modifier
                }).heightIn(max = MENU_ROW)
            )
        }
    }
}

// Search button that opens the dialog, also reachable by shortcut.
@Composable
private fun SearchPickerButton(relationship: RelationshipSpec, enabled: Boolean, open: MutableState<Boolean>) {
    IconButton(
        onClick = { open.value = true },
        modifier = Modifier
            .semantics { contentDescription = "Find " + relationship.label }
            .shortcut({ open.value = true }, enabled = enabled),
        enabled = enabled,
        content = searchIconContent
    )
}

// Closes the dialog and reports the picked row's id and label.
private fun onSearchRowPicked(
    onChange: (String, String) -> Unit,
    relationship: RelationshipSpec,
    onRow: ((JsonObject) -> Unit)?,
    open: MutableState<Boolean>,
    row: JsonObject
) {
    // The dialog is closed before either callback runs.
    open.value = false
    // A row without an id is reported as an empty string; onChange always runs before the optional
    // onRow callback.
    onChange(pid(row) ?: "", rowLabel(row, relationship.displayFields))
    onRow?.invoke(row)
}

// Picks the row at the given index of the current list, if there is one.
private fun searchDialogRowPicker(
    onPick: (JsonObject) -> Unit,
    state: State<ListUiState>
): (String, Int) -> Unit = { _, index ->
    state.value.rows.getOrNull(index)?.let(onPick)
}

/**
 * The body of the "Find …" search dialog.
 *
 * Shows "Find `label`" as the title, followed by a scrollable [CrudList] whose item
 * callback reports the picked entry to [onPick]. A divider, then Cancel ([onClose]) is shown.
 */
@Composable
private fun searchDialogBody(
  label: String,
  list: ListController,
  ids: State<ListUiState>,
  onPick: (JsonObject) -> Unit,
  onClose: () -> Unit,
) {
  // Delegated read: the lambda below reads ids.value each time it runs, so a pick uses the entries
  // current at click time, not those from the last composition.
  val state by ids
  Column {
    Text(
      "Find $label",
      style = MaterialTheme.typography.titleLarge,
      modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 20.dp, bottom = 12.dp),
    )
    HorizontalDivider()
    // The height cap keeps a long list scrolling inside the dialog instead of pushing the Cancel
    // row off screen.
    Column(
      Modifier
        .heightIn(max = 640.dp)
        .verticalScroll(rememberScrollState())
        .padding(24.dp),
    ) {
      // Resolves the picked row through the current entries; an index past them picks nothing.
      val selectItem: (String, Int) -> Unit = { _, index ->
        state.rows.getOrNull(index)?.let(onPick)
      }
      // Only a double click on a row reports a pick.
      CrudList(list, onDoubleClick = selectItem, pickerMode = true)
    }
    HorizontalDivider()
    Row(
      Modifier.fillMaxWidth().padding(8.dp),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.Top,
    ) {
      // The CANCEL shortcut calls the same onClose, so the key and the button close the dialog the
      // same way.
      TextButton(
        onClose,
        Modifier.shortcut(onClose, action = ShortcutAction.CANCEL),
      ) { Text("Cancel") }
    }
  }
}

/** Diálogo de pesquisa genérico. */
@Composable
private fun searchDialogShortcuts(
    label: String,
    list: ListController,
    stateDelegate: State<ListUiState>,
    onPick: (JsonObject) -> Unit,
    onClose: () -> Unit,
) = ShortcutLayer {
    // Padding comes first, so the 24dp margin sits outside the width cap, and the cap precedes
    // fillMaxWidth so it still holds. Example: a 1600dp window yields 1200dp; 800dp yields 752dp.
    Surface(
        modifier = Modifier.padding(24.dp).widthIn(max = 1200.dp).fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        tonalElevation = 6.dp,
    ) { searchDialogBody(label, list, stateDelegate, onPick, onClose) }
}

/**
 * Builds a [ListController] for [spec] with its dependencies taken from Koin, kept across
 * recompositions while the entity name, columns, document and link stay the same, and
 * loads its rows once it is created.
 */
@Composable
fun rememberListController(
    spec: EntitySpec,
    columns: List<ColumnSpec>,
    document: String?,
    linkedTo: LinkedTo?,
    readAll: (suspend () -> List<JsonObject>)? = null,
): ListController {
    val repository = koinInject<EntityRepository>()
    val sessions = koinInject<SessionStore>()
    val registry = koinInject<EntityRegistry>()
    // Work the controller launches in this scope is cancelled when this composable leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Only the entity name, columns, document and link key this controller, so a different readAll
    // lambda or a changed spec with the same name keeps the old controller and its loaded rows.
    val list = remember(spec.name, columns, document, linkedTo) {
        ListController(
            spec, columns, document, linkedTo, repository, sessions, scope,
            CellContext(spec, registry.names, registry), readAll,
        )
    }
    // Keyed on the controller, so rows load once per new controller rather than on every
    // recomposition; a re-keyed controller reloads straight away.
    LaunchedEffect(list) { list.reload() }
    return list
}

/**
 * A full-width dialog that lists the rows of [target] with the columns of [search],
 * letting the user pick one of them with a double click.
 */
@Composable
fun SearchDialog(
    target: EntitySpec,
    search: SearchDialogSpec,
    label: String,
    onClose: () -> Unit,
    onPick: (JsonObject) -> Unit,
) {
    // No link is passed, so the dialog lists rows of the target with the search columns and
    // document only.
    val list = rememberListController(target, search.columns, search.document, null)
    val state = list.uiState.collectAsStateWithLifecycle()
    // Turning off the platform default width lets the dialog span the full width.
    AppDialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        searchDialogShortcuts(label, list, state, onPick, onClose)
    }
}

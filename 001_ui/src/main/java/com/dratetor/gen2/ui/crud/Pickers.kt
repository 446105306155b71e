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
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.SessionStore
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
    onChange: (id: String, label: String?) -> Unit,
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
        // Value is not an effect key, so it is read only when the effect starts.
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
    val shownLabel = if (required) "$label *" else label

    val hover = remember { MutableInteractionSource() }
    val hovered = hover.collectIsHoveredAsState()

    // Remembered without keys, so the text state always sees the same callback. The two state
    // holders it captures never change.
    val onTextChange = remember { { t: String -> typedTextChanged(typingState, expanded, t) } }
    val textField = rememberOwnedText(shown, onTextChange)

    Box(modifier = modifier.hoverable(hover), contentAlignment = Alignment.TopStart) {
        val labelContent: (@Composable TextFieldLabelScope.() -> Unit)? =
            if (!showLabel) null else {
                { appFieldLabel(shownLabel) }
            }
        // [hint] moves the label into the hint position and fills the placeholder slot.
        val labelPosition =
            if (hint != null) hintLabel else TextFieldLabelPosition.Cutout()
        val placeholderContent: (@Composable () -> Unit)? = when {
            hint != null -> {{ appFieldHint(hint) }}
            placeholder == null -> null
            else -> {{ appFieldPlaceholder(placeholder) }}
        }
        val supportingContent: (@Composable () -> Unit)? =
            if (message == null) null else {{ FieldError(message, label) }}
        // A disabled field shows a fixed trailing icon instead of the picker actions.
        val trailingContent: @Composable () -> Unit =
            if (enabled) {
                {
                    fieldContent(value, change, label, focused, hovered, typingState, expanded)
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
                    .shortcut(role = role, required = required, enabled = enabled, picker = true),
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
            onDismiss = { expanded.value = false; typingState.value = null },
            modifier = Modifier
                .width(with(LocalDensity.current) { anchorWidth.intValue.toDp() })
                .heightIn(max = 320.dp),
            properties = PopupProperties(focusable = false),
        ) { menuContent(offered, loading, pick, picker, highlighted, this) }
    }
}

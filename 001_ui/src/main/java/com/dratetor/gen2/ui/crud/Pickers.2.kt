package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.Tooltip
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject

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
            sourceLimit = search.limit,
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
                    tooltipContent = {
                        searchPickerTooltipContent(relationship, enabled, openState)
                    },
                )
            }
            if (isSearchPickerOpen(openState)) {
                // No keys are needed because the lambda only captures openState, which is
                // remembered and so stays the same object across recompositions.
                val dismissSearch = remember { { setSearchPickerOpen(openState, false) } }
                // Keyed on onChange, relationship and onRow so a recomposition with new callbacks
                // rebuilds the lambda instead of keeping the old ones.
                val selectRow = remember(onChange, relationship, onRow) {
                    { row: JsonObject -> searchPickerRowSelected(onChange, relationship, onRow, openState, row) }
                }
                // The title always uses relationship.label, even when a different label is passed
                // in.
                SearchDialog(
                    entity = target,
                    spec = search,
                    title = relationship.label,
                    onDismiss = dismissSearch,
                    onSelect = selectRow,
                )
            }
        }
    }
}

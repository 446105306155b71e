/*
 * Builds a time zone selector: tapping the field opens a popup list filtered by typed text, and
 * picking a row stores that zone id. TimeZonePicker owns one nullable query string. Null means the
 * list is closed, and any string means it is open and filters the rows. ChoiceAnchor measures the
 * field and draws the rows in a popup below it at the same width. zoneLabel supplies the text that
 * is shown and matched, and zonesWith returns a list that also holds the stored zone.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dratetor.gen2.R

// --- App time zone picker ---------------------------------------------------------------

// A searchable input that stores an exact IANA zone id (for example America/New_York).
@Composable
fun TimeZonePicker(value: String, onChange: (String) -> Unit, zones: List<String>, helper: String) {
    // Null means closed; an empty string means open with no filter, so every zone is shown.
    var query by remember { mutableStateOf<String?>(null) }
    // Matching ignores case and surrounding spaces: typing " New Y " gives the needle "new y",
    // which matches the label "America/New York".
    val needle = query?.trim()?.lowercase().orEmpty()
    // Refiltered only when the zone list or the needle changes, not on every recomposition.
    val matches = remember(zones, needle) {
        zones.filter { needle.isEmpty() || zoneLabel(it).lowercase().contains(needle) }
    }
    val queryActive = query != null
    ChoiceAnchor(
        open = queryActive,
        onDismiss = { query = null },
        popup = { matches },
        row = { zone ->
            ChoiceMenuItem(
                selected = value == zone,
                onClick = {
                    onChange(zone)
                    query = null
                },
            ) {
                Text(zoneLabel(zone))
            }
        },
    ) { outerModifier ->
        ChoiceField(
            text = "${zoneLabel(value)} · $value",
            label = stringResource(R.string.auth_timezone),
            menuOpened = query != null,
            expanded = false,
            modifier = outerModifier
                .fillMaxWidth()
                .clickable {
                    // Tapping toggles: a closed list opens with an empty query, and an open one
                    // closes.
                    query = if (query == null) "" else null
                },
            query = query,
            onQueryChange = { query = it },
            onCommitQuery = { query = null },
        )
    }
    HelperLine(error = null, helper = helper)
}

// The display label for an IANA id: spaces instead of underscores.
fun zoneLabel(zone: String): String = zone.replace('_', ' ')

// The current stored zone is always selectable even if the zone list lacks it; the list is then sorted.
fun zonesWith(zones: List<String>, current: String): List<String> =
    if (current.isNotEmpty() && current !in zones) (zones + current).sorted() else zones

// Shows the popup list below the field while open, as wide as the measured field.
@Composable
private fun <T> ChoiceAnchor(
    open: Boolean,
    onDismiss: () -> Unit,
    popup: @Composable () -> List<T>,
    row: @Composable (T) -> Unit,
    field: @Composable (Modifier) -> Unit,
) {
    // Both start at 0 and then hold the Box's last measured pixel size; the popup opens only after
    // a tap, by which time layout has set them.
    var width by remember { mutableIntStateOf(0) }
    var height by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    Box(Modifier.onGloballyPositioned { coords ->
        width = coords.size.width
        height = coords.size.height
    }) {
        field(Modifier)
        if (open) {
            DisableSelection {
                // Example: a field height of 56 px at density 2 puts the popup 56 + 8 = 64 px
                // below the Box's top.
                val offsetPx = with(density) { 4.dp.roundToPx() }
                // Not focusable, so the popup does not take focus from the field; a dismiss
                // request clears the query through onDismiss.
                Popup(
                    onDismissRequest = onDismiss,
                    properties = PopupProperties(focusable = false),
                    offset = IntOffset(0, height + offsetPx),
                ) {
                    Surface(
                        modifier = Modifier
                            .width(with(density) { width.toDp() })
                            .verticalScroll(rememberScrollState()),
                        shape = MaterialTheme.shapes.small,
                        tonalElevation = 4.dp,
                        shadowElevation = 8.dp,
                    ) {
                        // The popup lambda is called inside the Surface, so each recomposition
                        // reads the current matches.
                        Column { popup().forEach { item -> row(item) } }
                    }
                }
            }
        }
    }
}

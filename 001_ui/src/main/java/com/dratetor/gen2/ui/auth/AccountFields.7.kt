package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sign

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CountryPicker(
    countries: List<SignUpCountry>,
    value: List<SignUpCountry>,
    onChange: (List<SignUpCountry>) -> Unit,
    loading: Boolean,
    error: String?,
    helper: String,
) {
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val selected = value.map { it.code }.toSet()
    // This judges "all" by count alone. An empty country list never counts as all chosen, even
    // with nothing selected.
    val allChosen = countries.isNotEmpty() && value.size == countries.size
    val matches = countries.filter {
        // A blank query matches every country, and matching ignores case.
        query.isBlank() || it.name.contains(query, ignoreCase = true)
    }

    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                open = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { open = it.isFocused }
                .semantics { contentDescription = "Country" },
            label = countryLabel,
            placeholder = if (value.isEmpty()) countryPlaceholder else null,
            isError = error != null,
            singleLine = true,
        )
        if (value.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Long selections collapse into a single summary chip.
                if (value.size > 3) {
                    // The summary chip's delete clears the whole selection, because no single
                    // country is shown to remove.
                    Chip(
                        if (allChosen) "All ${value.size} countries" else "${value.size} countries",
                        onDelete = { onChange(emptyList()) },
                    )
                } else {
                    value.forEach { country ->
                        Chip(
                            country.name,
                            onDelete = { onChange(value.filter { it.code != country.code }) },
                        )
                    }
                }
            }
        }
        Text(
            error ?: helper,
            color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        if (open) {
            // The height cap together with the scrolling box keeps a long list inside 280 dp.
            Card(Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                VerticalScrollBox {
                    if (loading) {
                        Row(
                            Modifier.padding(20.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Text(
                                "Loading countries…",
                                modifier = Modifier.padding(start = 8.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        CountryMatches(
                            countries = matches,
                            selected = selected,
                            value = value,
                            allChosen = allChosen,
                            onChange = onChange,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun VerticalScrollBox(content: @Composable ColumnScope.() -> Unit) {
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(horizontalAlignment = Alignment.Start, content = content)
    }
}

@Composable
private fun CountryMatches(
    countries: List<SignUpCountry>,
    selected: Set<String>,
    value: List<SignUpCountry>,
    allChosen: Boolean,
    onChange: (List<SignUpCountry>) -> Unit,
) {
    // When nothing matches, only this message shows, because the loop below renders no rows.
    if (countries.isEmpty()) {
        Text(
            "No matches",
            modifier = Modifier.padding(20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    countries.forEach { country ->
        ChoiceRow(
            text = country.name,
            state = when {
                // Once the counts match, every listed row shows as checked, whatever its code.
                allChosen -> ToggleableState.On
                country.code in selected -> ToggleableState.On
                else -> ToggleableState.Off
            },
            onClick = {
                onChange(if (country.code in selected) value.filter { it.code != country.code } else value + country)
            },
        )
    }
}

private val countryPlaceholder: @Composable () -> Unit = { Text("Search countries") }
private val countryLabel: @Composable () -> Unit = { Text("Country") }

@Composable
fun TimeZonePicker(
    value: String,
    onChange: (String) -> Unit,
    zones: List<String>,
    helper: String,
) {
    // A non-null query means the field is being edited and the zone list is shown.
    val query = remember { mutableStateOf<String?>(null) }
    // Both sides are lowercased, so matching ignores case. A blank query or a closed field lists
    // every zone.
    val lowered = zoneQuery(query).orEmpty().lowercase()
    val match = zones.filter { lowered.isBlank() || it.lowercase().contains(lowered) }

    Column(Modifier.fillMaxWidth()) {
        ZoneQueryField(
            value = value,
            query = query,
            modifier = Modifier,
        )
        Text(
            helper,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        if (zoneQuery(query) != null) {
            Card(Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                VerticalScrollBox {
                    if (match.isEmpty()) Text("No options", Modifier.padding(16.dp))
                    match.forEach { zone ->
                        ChoiceRow(
                            text = zoneLabel(zone),
                            selected = zone == value,
                            onClick = {
                                onChange(zone)
                                setZoneQuery(query, null)
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ZoneQueryField(
    value: String,
    query: MutableState<String?>,
    modifier: Modifier,
) {
    // While editing, the field shows the raw query. Otherwise it shows the formatted label of the
    // current zone, so typed text is never mistaken for a chosen zone.
    OutlinedTextField(
        value = if (zoneQuery(query) != null) zoneQuery(query)!! else zoneLabel(value),
        onValueChange = { zoneQueryChanged(query, it) },
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { zoneFocusChanged(query, it) }
            .semantics { contentDescription = "Time zone" },
        label = zoneFieldLabel,
        singleLine = true,
    )
}

private val zoneFieldLabel: @Composable () -> Unit = { Text("Time zone") }
private fun zoneQueryChanged(query: MutableState<String?>, value: String) {
    setZoneQuery(query, value)
}

/**
 * Gaining focus opens an empty query only if none exists, so text already typed survives a
 * refocus. Losing focus drops the query, which hides the list and shows the label again.
 */
private fun zoneFocusChanged(query: MutableState<String?>, focusState: FocusState) {
    if (focusState.isFocused) {
        if (zoneQuery(query) == null) setZoneQuery(query, "")
    } else {
        setZoneQuery(query, null)
    }
}

private fun zoneQuery(query: MutableState<String?>): String? {
    return query.value
}

private fun setZoneQuery(query: MutableState<String?>, value: String?) {
    query.value = value
}

fun zoneLabel(zone: String): String {
    // An unknown id falls back to GMT rather than failing, so any string still yields a label.
    val timezone = TimeZone.getTimeZone(zone)
    val y = timezone.observesDaylightTime()
    val dstName = if (y) "DST" else "standard time"
    // The raw offset leaves out daylight saving, and rounding to hundredths keeps quarter-hour
    // zones exact: 20,700,000 ms is 5.75 hours and 19,800,000 ms is 5.5.
    val hours = timezone.getRawOffset().toDouble() / 3600000.0
    val fractionalHours = (hours * 100.0).roundToLong().toDouble() / 100.0
    val sign = fractionalHours.sign
    val absHours = abs(fractionalHours)
    val offsetText = "UTC${sign}${absHours}"
    // The style argument 0 is TimeZone.SHORT. Passing the DST flag picks the daylight-time name
    // for zones that observe it.
    val displayName = timezone.getDisplayName(
        y,
        0,
        com.dratetor.gen2.i18n.I18n.locale,
    )
    return "($offsetText, $displayName $dstName) $zone"
}

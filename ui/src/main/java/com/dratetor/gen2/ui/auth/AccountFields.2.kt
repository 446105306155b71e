/*
 * Renders the sign-up country selector and the small message line beneath form fields.
 * CountryPicker holds its own search text and open flag, while the selection itself lives with the
 * caller: every change, whether a row tap, the switch or a chip removal, goes out through onChange
 * as a new list, and the next value passed in drives the search field's placeholder, the switch
 * state and the chips. HelperLine is shared so each field shows an error or a hint in one
 * consistent style.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dratetor.gen2.ui.theme.LocalAppTheme

/**
 * Shows at most one line of text: the error when present, else the helper, else nothing at all.
 * Only a non-null error switches the colour to the error token.
 */
@Composable
fun HelperLine(error: String?, helper: String?) {
    val tokens = LocalAppTheme.current.tokens
    val message = error ?: helper
    if (message != null) {
        Text(
            text = message,
            color = if (error != null) tokens.error else tokens.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 16.dp),
        )
    }
}

/**
 * Country multi-select: a searchable list of countries with an "All countries" switch that
 * toggles between every known country and an empty selection, plus a chip row of the current
 * selection.
 */
@Composable
fun CountryPicker(
    countries: List<SignUpCountry>,
    value: List<SignUpCountry>,
    onChange: (List<SignUpCountry>) -> Unit,
    loading: Boolean,
    error: String?,
    helper: String,
) {
    // Search text and list visibility survive recomposition but stay local to this picker; the
    // caller never sees the query.
    var query by remember { mutableStateOf("") }
    var open by remember { mutableStateOf(false) }
    // Membership is checked by code rather than by object equality, so a country is treated as
    // selected if any entry with the same code is in value.
    val selected = value.map { it.code }.toSet()
    // Compares counts only, e.g. with 3 known countries and 3 selected the switch shows on; with
    // no countries loaded it is always off.
    val allChosen = countries.isNotEmpty() && value.size == countries.size
    // Matching is case-insensitive against the name and code joined by a space, so a query of " de
    // " is trimmed and matches an entry whose code is DE. A blank query keeps every country.
    val needle = query.trim().lowercase()
    val matches =
        countries.filter {
            needle.isEmpty() ||
                (it.name + " " + it.code).lowercase().contains(needle)
        }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Typing in the search field sets open to true; the dismiss lambda is the only place here
        // that sets it back to false.
        ChoiceAnchor(
            open,
            { open = false },
            {
                val tokens = LocalAppTheme.current.tokens
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = "All countries",
                        color = tokens.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                    // Turning the switch on replaces the selection with the full country list;
                    // turning it off clears it, discarding any partial choice.
                    Switch(
                        checked = allChosen,
                        onCheckedChange = { onChange(if (it) countries else emptyList()) },
                    )
                }
                when {
                    // The loading message wins over the no-match message, and an empty country
                    // list is also shown as still loading.
                    loading || countries.isEmpty() ->
                        Text(
                            "Loading countries…",
                            fontSize = 14.sp,
                            color = tokens.textSecondary,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        )

                    needle.isNotEmpty() && matches.isEmpty() ->
                        Text(
                            "No countries found",
                            fontSize = 14.sp,
                            color = tokens.textSecondary,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                }
                // The filtered list is the lambda's last expression, so it is the value this
                // lambda hands back to ChoiceAnchor.
                matches
            },
            { country ->
                ChoiceRow(country.name) {
                    // Tapping a row toggles it: an already-selected code is removed from value,
                    // otherwise the country is appended at the end.
                    onChange(
                        if (country.code in selected) {
                            value.filterNot { it.code == country.code }
                        } else {
                            value + country
                        },
                    )
                }
            },
            { modifier ->
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        open = true
                    },
                    placeholder = {
                        Text(if (value.isEmpty()) "Search country" else "${value.size} selected")
                    },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    isError = error != null,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = modifier.fillMaxWidth(),
                )
            },
        )
        // With nothing selected no chip row is drawn, and the placeholder reads "Search country"
        // instead of a count.
        if (value.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val tokens = LocalAppTheme.current.tokens
                // A chip tap removes only that country, and does nothing while every country is
                // chosen, so the switch is the only way to leave that state.
                value.forEach { country ->
                    InputChip(
                        selected = true,
                        onClick = {
                            if (!allChosen) onChange(value.filterNot { it.code == country.code })
                        },
                        trailingIcon = {
                            Icon(Icons.Outlined.Close, "Remove ${country.name}", Modifier.size(14.dp))
                        },
                        label = { Text(country.name, fontSize = 13.sp) },
                        colors = InputChipDefaults.inputChipColors(
                            selectedContainerColor = tokens.surfaceContainer,
                            selectedLabelColor = tokens.textPrimary,
                            selectedTrailingIconColor = tokens.textSecondary,
                        ),
                        border = null,
                    )
                }
            }
        }
        // Error text here pairs with isError on the search field, so both change together.
        HelperLine(error, helper)
    }
}

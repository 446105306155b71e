package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

private fun countryPickerQuery(query: MutableState<String>): String = query.value

private fun setCountryPickerQuery(query: MutableState<String>, value: String) { query.value = value }

private fun countryPickerOpen(open: MutableState<Boolean>): Boolean =
    open.value

private fun setCountryPickerOpen(open: MutableState<Boolean>, value: Boolean) { open.value = value }

private fun timeZonePickerQuery(query: MutableState<String>): String = query.value

private fun setTimeZonePickerQuery(query: MutableState<String>, value: String) { query.value = value }

private fun choiceAnchorWidth(width: MutableIntState): Int = width.intValue

private fun setChoiceAnchorWidth(width: MutableIntState, value: Int) { width.intValue = value }

private fun choiceAnchorHeight(height: MutableIntState): Int = height.intValue

private fun setChoiceAnchorHeight(height: MutableIntState, value: Int) { height.intValue = value }

// Screen-reader label and autofill semantics an account field carries.
private fun SemanticsPropertyReceiver.accountFieldSemantics(label: String, kind: FieldKind) {
    contentDescription = label
    kind.content?.let { contentType = it }
}

@Composable private fun accountFieldErrorText(message: String) =
    Text(message)

@Composable private fun accountFieldLabel(shownLabel: String) =
    Text(shownLabel)

@Composable private fun accountFieldHelperText(message: String) =
    Text(message)

private fun keyboardDoneAction(onDone: (() -> Unit)?, scope: KeyboardActionScope) {
    onDone?.invoke()
}

private fun accountFieldTyped(onValue: (String) -> Unit, kind: FieldKind, typed: String) {
    // Only CODE fields pass through AccountChecks.codeInput before reaching onValue; other kinds
    // get the raw text.
    onValue(if (kind == FieldKind.CODE) AccountChecks.codeInput(typed) else typed)
}

@Composable private fun accountFieldSubLabel(shownLabel: String) = Text(shownLabel)

/** Head of the country list: a "Select all" row while the search is empty, and a placeholder
 *  text when nothing matches. Returns the matches to be listed below. */
@Composable private fun countryPickerResults(needle: String, allChosen: Boolean, value: List<SignUpCountry>, onChange: (List<SignUpCountry>) -> Unit, countries: List<SignUpCountry>, matches: List<SignUpCountry>, loading: Boolean): List<SignUpCountry> {
        // The "Select all" row shows only while the search is empty. It reads On when every
        // country is chosen, Off when none are, and Indeterminate for a partial choice. Clicking
        // it clears the choice only when all are chosen; from a partial choice it selects the full
        // list.
        if (needle.isEmpty()) ChoiceRow("Select all", bold = true, state = when {
            allChosen -> ToggleableState.On
            value.isEmpty() -> ToggleableState.Off
            else -> ToggleableState.Indeterminate
        }, onClick = { onChange(if (allChosen) emptyList() else countries) })
        // While loading, an empty match list shows "Loading…" rather than "No options".
        if (matches.isEmpty()) Text(if (loading) "Loading…" else "No options", Modifier.padding(16.dp))
    return matches
}

@Composable private fun countryPickerRow(chosen: Set<String>, onChange: (List<SignUpCountry>) -> Unit, value: List<SignUpCountry>, country: SignUpCountry) {
    // Choice is keyed by country code, so unticking drops every entry with that code and ticking
    // appends the country.
    ChoiceRow(country.name, state = if (country.code in chosen) ToggleableState.On else ToggleableState.Off, onClick = {
        onChange(if (country.code in chosen) value.filter { it.code != country.code } else value + country)
    })
}

private fun countryPickerSearchFocusChanged(open: MutableState<Boolean>, state: FocusState) {
    // Gaining focus opens the picker, but losing focus leaves it open.
    if (state.isFocused) open.value = true
}

private fun SemanticsPropertyReceiver.countryPickerSearchSemantics() {
    contentDescription = "Countries you operate in"
}

/**
 * Typing reopens the picker even after it was closed.
 */
private fun countryPickerSearchInputChanged(query: MutableState<String>, open: MutableState<Boolean>, text: String) {
    query.value = text
    open.value = true
}

package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.theme.LocalAppTheme

// A clickable full-width row with an optional tri-state checkbox and a label.
// Bold or selected rows use a semi-bold weight; selected rows use the primary light color.
@Composable
private fun ChoiceRow(
    text: String,
    bold: Boolean = false,
    state: ToggleableState? = null,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val t = LocalAppTheme.current.tokens
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = if (state != null) 2.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state != null) {
            // The checkbox shares the row's onClick, so tapping either one triggers the same
            // action.
            TriStateCheckbox(state = state, onClick = onClick)
        }
        Text(
            text,
            color = if (selected) t.primaryLight else t.textPrimary,
            fontWeight = if (bold || selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

// A removable chip; clicking it calls onDelete.
@Composable
private fun Chip(text: String, onDelete: () -> Unit) {
    // Keyed on text, so the same lambda is reused across recompositions and rebuilt only when the
    // label changes.
    val a11ySemantics = remember(text) {
        { semantics: SemanticsPropertyReceiver -> chipSemantics(text, semantics) }
    }
    InputChip(
        selected = false,
        onClick = onDelete,
        label = { chipLabel(text) },
        trailingIcon = { Text("✕") },
        modifier = Modifier.semantics(properties = a11ySemantics),
    )
}

/** Turns "label — rest" into "label, rest" for speech; other text is returned as is. */
private fun chipA11yLabel(text: String): String {
    val rule = text.indexOf(" — ")
    // An index of 0 means the text starts with the separator; like a missing separator, it returns
    // the text unchanged instead of producing an empty first part.
    if (rule <= 0) return text
    // Both parts are trimmed, so "Email — work " becomes "Email, work".
    return "${text.take(rule).trim()}, ${text.substring(rule + " — ".length).trim()}"
}

private fun chipSemantics(text: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "selected: ${chipA11yLabel(text)}"
}

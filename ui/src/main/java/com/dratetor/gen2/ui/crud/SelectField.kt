/*
 * Renders a read-only dropdown selector. The selected option's label appears either as a compact
 * text-and-arrow row or as an outlined text field, and a transparent overlay opens a menu on click
 * or keyboard shortcut. The menu lists every option, and picking one reports its value through
 * onSelect and closes the menu. The only state is the local open flag: the overlay sets it, and
 * the menu's dismiss callback or a selection clears it.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.MENU_ROW
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError
import com.dratetor.gen2.ui.platform.CoversPage

/**
 * The value is matched against SelectOption.value, and if no option matches, the raw value string
 * is shown as is; name defaults to label and becomes the overlay's content description.
 */
@Composable
fun SelectField(
    label: String,
    value: String,
    options: List<SelectOption>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    enabled: Boolean = true,
    error: String? = null,
    role: ShortcutRole? = ShortcutRole.BUTTON,
    required: Boolean = false,
    textStyle: TextStyle? = null,
    showLabel: Boolean = true,
    compact: Boolean = false,
    name: String = label,
) {
    var open by remember { mutableStateOf(false) }
    // An empty value whose option is labelled with a dash is shown as the raw (empty) value.
    val current = options.firstOrNull { it.value == value }?.label?.takeUnless { value.isEmpty() && it == "—" } ?: value
    // This Box takes the size of whichever field is drawn, so the overlay's matchParentSize covers
    // exactly that area.
    Box(modifier) {
        // Compact mode shows no label, placeholder or error text; only the overlay reacts to
        // enabled.
        if (compact) {
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(current, style = textStyle ?: MaterialTheme.typography.bodyMedium)
                Icon(Icons.Filled.ArrowDropDown, null)
            }
        } else {
            val style = textStyle ?: LocalTextStyle.current
            // readOnly with a no-op onValueChange blocks typing, so the shown value changes only
            // when the caller updates value after onSelect.
            OutlinedTextField(
                value = current,
                onValueChange = {},
                readOnly = true,
                enabled = enabled,
                textStyle = style,
                label = if (showLabel) ({ Text(label) }) else null,
                placeholder = placeholder?.let { { Text(it) } },
                trailingIcon = { Icon(Icons.Filled.ArrowDropDown, null) },
                supportingText = error?.let { { ShownError(fieldError(label, it)); Text(it) } },
                isError = error != null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Remembered per name so the semantics lambda keeps its identity across recompositions
        // until name changes.
        val semantics = remember(name) { { p: SemanticsPropertyReceiver -> p.contentDescription = name } }
        // Overlay over the field that opens the menu on click or shortcut.
        Box(Modifier.matchParentSize()
            .semantics(properties = semantics)
            .let { if (enabled) it.clickable { open = true } else it }
            .shortcut({ open = true }, role, required, enabled))
        val menuOpen = open
        AppMenu(menuOpen, { open = false }) {
            CoversPage()
            ShortcutLayer {
                Column {
                    // A heading is printed only where it differs from the previous option's
                    // heading; headings A, A, B, null print A before the first item and B before
                    // the third, a null heading never prints, and returning to A later prints A
                    // again.
                    options.forEachIndexed { index, option ->
                        if (option.heading != null && option.heading != options.getOrNull(index - 1)?.heading) {
                            Text(
                                option.heading,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            )
                        }
                        // Remembered per onSelect and option so the item's click and its shortcut
                        // share one callback, which reports the value first and then closes the
                        // menu.
                        val select = remember(onSelect, option) { { onSelect(option.value); open = false } }
                        // Each row is capped at MENU_ROW height, and the row's own shortcut runs
                        // the same select callback as a click.
                        DropdownMenuItem(
                            text = { Text(option.label) },
                            onClick = select,
                            modifier = Modifier.heightIn(max = MENU_ROW).shortcut(onClick = select),
                        )
                    }
                }
            }
        }
    }
}

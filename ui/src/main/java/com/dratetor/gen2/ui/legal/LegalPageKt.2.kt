/*
 * Renders a document switcher for a legal set. A button shows the current document's title.
 * Pressing it sets local open state, which shows a menu of every document in the set. Choosing an
 * entry closes the menu and calls onOpen with that document's id only when it differs from the
 * current one, so the caller owns navigation.
 */
package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.AppIcon
import com.dratetor.gen2.ui.common.AppImageRole
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.AppMenuItem
import com.dratetor.gen2.ui.common.semanticLabel
import com.dratetor.gen2.ui.theme.LocalAppTheme

// Full-width button naming the current document; it opens a menu for switching to another
// document of the set.
@Composable
private fun DocumentChoice(set: LegalSet, current: LegalDocument, onOpen: (String) -> Unit) {
	val tokens = LocalAppTheme.current.tokens
	// remember keeps menu visibility across recompositions; the button click sets it and the
	// menu's dismiss callback clears it.
	var open by remember { mutableStateOf(false) }
	Box {
		OutlinedButton(
			{ open = true },
			Modifier.fillMaxWidth().semantics(mergeDescendants = false) {
				// With mergeDescendants false, the button's children keep their own semantics
				// while this state text announces the current title.
				stateDescription = "Documento atual: ${current.title}"
			}
		) {
			AppIcon(Icons.Outlined.Gavel, null, role = AppImageRole.Decorative)
			Spacer(Modifier.width(10.dp))
			Text(
				current.title,
				fontWeight = FontWeight.Bold,
				maxLines = 2,
				overflow = TextOverflow.Ellipsis,
				modifier = Modifier.weight(1f)
			)
			AppIcon(Icons.Outlined.Gavel, null, role = AppImageRole.Decorative)
		}
		AppMenu(open, { open = false }) {
			set.documents.forEach { document ->
				val selected = document.id == current.id
				// Built once per entry and reused for the item's semantics and, with one more
				// sentence appended, for the check icon's content description.
				val description = "${document.fullTitle}. ${document.version}. Atualizado em ${document.updatedAt}."
				AppMenuItem(
					text = {
						DocumentMenuRow(document, selectedText = if (selected) semanticLabel("Selecionado", tokens.muted) else null)
					},
					onClick = {
						open = false
						if (!selected) onOpen(document.id)
					},
					trailingIcon = {
						if (selected) {
							// The check icon appears only on selected entries, and its description
							// ends with an extra sentence saying the document is selected.
							AppIcon(
								Icons.Default.CheckCircle,
								semanticLabel("Selecionado", tokens.readableAccent),
								Modifier.semantics(mergeDescendants = false) {
									contentDescription = "$description Documento selecionado."
								},
								role = AppImageRole.Semantic
							)
						}
					},
					allowPrimaryAction = selected,
					semantics = { description(description) }
				)
			}
		}
	}
}

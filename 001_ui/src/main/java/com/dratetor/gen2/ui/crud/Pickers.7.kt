package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.ShortcutLayer

/** Diálogo de pesquisa genérico. */
@Composable
private fun searchDialogShortcuts(
    label: String,
    list: ListController,
    stateDelegate: State<*>,
    onPick: (Any?) -> Unit,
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

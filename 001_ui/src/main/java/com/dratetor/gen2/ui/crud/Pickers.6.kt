package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut

/**
 * The body of the "Find …" search dialog.
 *
 * Shows "Find `label`" as the title, followed by a scrollable [CrudList] whose item
 * callback reports the picked entry to [onPick]. A divider, then Cancel ([onClose]) is shown.
 */
@Composable
private fun SearchDialog(
  label: String,
  list: ListController,
  ids: State<List<String>>,
  onPick: (String) -> Unit,
  onClose: () -> Unit,
) {
  // Delegated read: the lambda below reads ids.value each time it runs, so a pick uses the entries
  // current at click time, not those from the last composition.
  val state by ids
  Column {
    Text(
      "Find $label",
      style = MaterialTheme.typography.titleLarge,
      modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 20.dp, bottom = 12.dp),
    )
    HorizontalDivider()
    // The height cap keeps a long list scrolling inside the dialog instead of pushing the Cancel
    // row off screen.
    Column(
      Modifier
        .heightIn(max = 640.dp)
        .verticalScroll(rememberScrollState())
        .padding(24.dp),
    ) {
      // Resolves the picked row through the current entries, falling back to the reported key.
      val selectItem = { s: String, index: Int ->
        onPick(state.getOrNull(index) ?: s)
      }
      // Only a double click on a row reports a pick.
      CrudList(list, onDoubleClick = selectItem, pickerMode = true)
    }
    HorizontalDivider()
    Row(
      Modifier.fillMaxWidth().padding(8.dp),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.Top,
    ) {
      // The CANCEL shortcut calls the same onClose, so the key and the button close the dialog the
      // same way.
      TextButton(
        onClose,
        Modifier.shortcut(onClose, action = ShortcutAction.CANCEL),
      ) { Text("Cancel") }
    }
  }
}

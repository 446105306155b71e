package com.dratetor.gen2.ui.data

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind

// Body of the batch sheet: action row, guidance text, error alerts,
// loading indicator and the sheet grid.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BatchSheetBody(
    update: Boolean,
    results: String?,
    screen: ExportScreen,
    requestClose: () -> Unit,
    save: () -> Unit,
    model: MutableState<SheetModel?>,
    saving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    loadError: MutableState<String?>,
) {
    Column(Modifier.fillMaxSize()) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            batchSheetFlowRowContent(update, screen, requestClose, save, model, saving, this)
        }
        HorizontalDivider()
        // Read the state once so every check below sees the same sheet; null means it has not
        // loaded yet or loading failed.
        val sheet = model.value
        if (sheet != null) {
            Text(
                text = guidance(sheet, update, results != null),
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        saveError.value?.let {
            Box(Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)) {
                // Dismissing clears saveError, which removes this alert. The load error below has
                // no dismiss action.
                Alert(it, AlertKind.ERROR, remember { { saveError.value = null } })
            }
        }
        loadError.value?.let {
            Box(Modifier.padding(16.dp)) {
                Alert(it, AlertKind.ERROR)
            }
        }
        // The spinner shows only while there is no sheet and no load error, so a failed load shows
        // the error instead of spinning forever.
        if (sheet == null && loadError.value == null) {
            CircularProgressIndicator(Modifier.padding(24.dp).size(24.dp))
        }
        if (sheet != null) {
            Grid(
                sheet,
                remember { { message: String -> saveError.value = message } },
                Modifier.weight(1f).padding(16.dp).padding(top = 0.dp),
            )
        }
    }
}

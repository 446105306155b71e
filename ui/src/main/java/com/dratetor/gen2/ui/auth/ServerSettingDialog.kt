/*
 * Shows a dialog with one text field seeded from the current server address. The typed text lives
 * only in local state until Save hands it to the setting and closes the dialog, while Cancel or
 * dismissing the dialog drops it.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.ServerSetting
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.AppDialogFrame

/**
 * Chooses the server this app talks to: the address typed here is saved, a blank one goes back
 * to the built-in [ServerSetting.built].
 */
@Composable
fun ServerSettingDialog(server: ServerSetting, onDismiss: () -> Unit) {
    // remember keeps the edited text across recompositions but seeds it only once from
    // server.address, so a change to the setting while the dialog is open does not overwrite what
    // is being typed.
    var address by remember { mutableStateOf(server.address) }
    AppDialog(onDismiss) {
        AppDialogFrame("Server") {
            // Nothing is validated or trimmed here, so whatever is typed, spaces included, is what
            // reaches server.set.
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                label = { Text("Server address") },
                supportingText = { Text("Leave it empty for ${server.built}") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            )
            // spacedBy with Alignment.End packs both buttons against the right edge with 8dp
            // between them.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End),
            ) {
                // Cancel only closes the dialog, so the edited address is dropped along with it.
                TextButton(onClick = onDismiss) { Text("Cancel") }
                // The address is stored before onDismiss runs, so the dialog closes only after the
                // setting has been handed the new value.
                Button(onClick = {
                    server.set(address)
                    onDismiss()
                }) { Text("Save") }
            }
        }
    }
}

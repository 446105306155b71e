/*
 * Shows a founder-only section that permanently deletes the tenant behind the current row, then
 * confirms that deletion through a dialog. The section loads an ErasureStatus for the row and
 * fetches it again whenever the local version counter goes up. When the status says deletion is
 * allowed, the button opens TenantErasureDialog. The dialog needs the tenant code typed in and a
 * numeric code sent by email or taken from an authenticator app before it calls erase. A finished
 * erase hands its message back through onDone. That closes the dialog, records the message, asks
 * the slot's controller to reload and bumps the version so the status is fetched again.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.ErasureApi
import com.dratetor.gen2.ui.auth.ErasureStatus
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.composite.SectionSlot
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.CoversPage
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Section for permanently deleting a tenant. Only founders see it; while the status is unknown or
 * could not be fetched, nothing renders.
 */
@Composable
fun TenantErasure(slot: SectionSlot) {
    val api = koinInject<ErasureApi>()
    // Bumped after a deletion so the status is fetched again.
    var version by remember { mutableIntStateOf(0) }
    // Keyed on rowId, so moving to another row drops the old tenant's status and shows nothing
    // until the new one loads.
    var status by remember(slot.rowId) { mutableStateOf<ErasureStatus?>(null) }
    var asking by remember { mutableStateOf(false) }
    // The success message of a finished deletion, kept per row.
    var done by remember(slot.rowId) { mutableStateOf<String?>(null) }

    // Runs again when the row changes or the version goes up. An empty rowId gives no status, and
    // so does a ServerException, which hides the section instead of showing an error.
    LaunchedEffect(slot.rowId, version) {
        status = if (slot.rowId.isEmpty()) null else try { api.status(slot.rowId) } catch (e: ServerException) { null }
    }

    // Copied into a local val because status is a delegated var and cannot be smart-cast to
    // non-null.
    val current = status
    if (current == null) {
        // Once the tenant is gone there is no status left, but the success message still shows.
        done?.let {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                HorizontalDivider()
                Text("Delete tenant", style = MaterialTheme.typography.titleLarge)
                Alert(it, AlertKind.SUCCESS)
            }
        }
        return
    }
    // A non-founder sees nothing, including any success message, because this return comes after
    // the null-status branch.
    if (!current.founder) return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider()
        Text("Delete tenant", style = MaterialTheme.typography.titleLarge)
        Text(
            "Deletes ${current.tenantCode} and every record in it for good: customers, suppliers, stock, documents, the books, files, messages and history, and the accounts of people who work only here. Nothing can be brought back, and the code ${current.tenantCode} can never be used again. Tenants beneath it are deleted first, one at a time.",
            modifier = Modifier.widthIn(max = 720.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        done?.let { Alert(it, AlertKind.SUCCESS) }
        // Explains why deletion is not allowed, unless a deletion has just finished.
        if (done == null && !current.allowed) current.reason?.let { Alert(it, AlertKind.INFO) }

        // Stays off after a deletion finishes, so the button cannot be used again until a row
        // change clears done.
        val enabled = current.allowed && done == null
        // The keyboard shortcut takes the same action and the same enabled flag, so a shortcut
        // cannot open the dialog while the button is disabled.
        Button(
            onClick = { asking = true },
            modifier = Modifier
                .semantics { contentDescription = "Delete tenant ${current.tenantCode}" }
                .shortcut({ asking = true }, enabled = enabled),
            enabled = enabled,
            colors = destructive(),
        ) { Text("Delete tenant") }
    }

    // Only reached with a non-null status and a founder, so the dialog always gets a real
    // ErasureStatus.
    if (asking) {
        TenantErasureDialog(
            tenantPid = slot.rowId,
            status = current,
            onDone = { message ->
                asking = false
                done = message
                slot.controller.reloadIfClean()
                version++
            },
            onCancel = { asking = false },
        )
    }
}

/**
 * Confirmation dialog for deleting a tenant: the tenant code has to be typed, and a code from email
 * or, where set up, from an authenticator app has to be entered.
 */
@Composable
private fun TenantErasureDialog(
    tenantPid: String,
    status: ErasureStatus,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val api = koinInject<ErasureApi>()
    val session by koinInject<SessionStore>().session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // None of these are keyed, but the dialog leaves composition whenever asking is false, so each
    // opening starts with empty fields and email mode.
    val typed = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val byApp = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Every server call goes through here. It clears the last error and sets busy, which disables
    // the inputs, the back-press dismissal and every button. A ServerException shows its message,
    // or a fallback when the message is null. Busy is cleared in finally whether or not the call
    // succeeds.
    fun run(action: suspend () -> Unit) {
        error.value = null; busy.value = true
        scope.launch {
            try { action() } catch (e: ServerException) {
                error.value = e.message ?: "Something went wrong. Try again."
            } finally { busy.value = false }
        }
    }

    // The text returned by sendCode is stored in sent, which switches the email branch from the
    // Send code prompt to that text plus the code field.
    val askCode: () -> Unit = { run { sent.value = api.sendCode(tenantPid).message } }
    // Worked example: with tenantCode "ACME", typing " acme " trims to "acme" and matches when
    // case is ignored. Delete stays off until the code field is non-blank and no call is running.
    val ready = !busy.value && typed.value.trim().equals(status.tenantCode, ignoreCase = true) && code.value.isNotBlank()
    // Guards on ready as it stood at the last composition, so a stale callback cannot start erase
    // with a mismatched code or an empty code.
    val confirm: () -> Unit = {
        if (ready) {
            run {
                // Sends the trimmed typed code, the digits and which channel they came from. The
                // returned message goes to onDone only on success. On a ServerException onDone is
                // never called and the dialog stays open showing the error.
                onDone(api.erase(tenantPid, typed.value.trim(), code.value, byApp.value).message)
            }
        }
    }

    val aSession = session
    // True only when someone is signed in and their session tenant code matches this tenant with
    // case ignored. It adds the signed-out warning to the text below.
    val own = aSession != null && aSession.tenantCode.equals(status.tenantCode, ignoreCase = true)
    // Worked example: name "Acme Ltd" with code "ACME" gives "Acme Ltd (ACME)". A null or blank
    // name gives just "ACME".
    val named = if (status.tenantName.isNullOrBlank()) status.tenantCode else "${status.tenantName} (${status.tenantCode})"
    // Clicking outside never dismisses. Back press and dismiss requests are ignored while a call
    // is running, so the dialog cannot vanish halfway through an erase.
    AppDialog(
        onDismissRequest = { if (!busy.value) onCancel() },
        properties = DialogProperties(dismissOnBackPress = !busy.value, dismissOnClickOutside = false),
    ) {
        CoversPage()
        ShortcutLayer {
        Surface(
            modifier = Modifier.widthIn(min = 280.dp, max = 520.dp),
            shape = AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation,
        ) {
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Delete $named for good?", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Every record in it is deleted: customers, suppliers, stock, quotes, orders, invoices and " +
                        "every other document, the books, files, messages, its history, and the accounts of " +
                        "people who work only here. People who also work in other tenants keep their accounts there.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "The Platform Team is told. Everyone signed in to it is signed out at once and nobody can " +
                        "sign in again. Its imports and exports stop, then everything goes. The code " +
                        "${status.tenantCode} can never be used again." +
                        (if (own) " You are signed in to it, so you will be signed out too." else ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "This cannot be undone.",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )

                OutlinedTextField(
                    value = typed.value,
                    onValueChange = { typed.value = it.take(40) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Type the tenant code to confirm" }
                        .shortcut(role = ShortcutRole.FIELD, textEntry = true),
                    enabled = !busy.value,
                    label = { Text("Type ${status.tenantCode} to confirm") },
                    singleLine = true,
                )

                // The channel switch only appears when the status reports an authenticator. Each
                // button clears the code so a code typed for one channel is never sent as the
                // other. Each button is enabled only when pressing it would change the mode.
                if (status.authenticator) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        TextButton(
                            onClick = { byApp.value = false; code.value = "" },
                            enabled = !busy.value && byApp.value,
                        ) { Text("Use email code") }
                        TextButton(
                            onClick = { byApp.value = true; code.value = "" },
                            enabled = !busy.value && !byApp.value,
                        ) { Text("Use app code") }
                    }
                }

                // App mode skips the send step entirely, so the code field shows at once.
                if (byApp.value) {
                    CodeField(code.value, "Code from your app", !busy.value) { code.value = it }
                } else {
                    val shownSent = sent.value
                    // Before a code is requested, the dialog explains and offers Send code.
                    // Afterwards it shows the server's text, the code field and Send again, which
                    // calls the same askCode and replaces that text.
                    if (shownSent == null) {
                        Text(
                            "We will email a code for deleting ${status.tenantCode}" +
                                (status.email?.let { " to $it" } ?: "") + ". It works for ten minutes, for this tenant only.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Button(onClick = askCode, enabled = !busy.value, modifier = Modifier.shortcut(askCode, enabled = !busy.value)) { Text("Send code") }
                    } else {
                        Text(shownSent, style = MaterialTheme.typography.bodyMedium)
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            CodeField(code.value, "Code from your email", !busy.value) { code.value = it }
                            TextButton(onClick = askCode, enabled = !busy.value) { Text("Send again") }
                        }
                    }
                }

                error.value?.let { Alert(it, AlertKind.ERROR) }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The shortcut is tied to the cancel action and shares the busy check, so it
                    // cannot close the dialog mid-call.
                    TextButton(onClick = onCancel, modifier = Modifier.shortcut(onCancel, enabled = !busy.value, action = ShortcutAction.CANCEL), enabled = !busy.value) { Text("Cancel") }
                    // ready already includes the busy check, so no separate enabled test is needed
                    // here.
                    Button(onClick = confirm, colors = destructive(), enabled = ready) { Text("Delete") }
                }
            }
        }
        }
    }
}

@Composable
private fun CodeField(value: String, label: String, enabled: Boolean, onChange: (String) -> Unit) {
    // Keeps only digits and at most eight of them. Worked example: pasting "12 34-56" leaves
    // "123456". The number keyboard is a hint for entry and is not what keeps the value to digits.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit).take(8)) },
        modifier = Modifier.semantics { contentDescription = label }.shortcut(role = ShortcutRole.FIELD, textEntry = true),
        enabled = enabled,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** Error-coloured button colours for destructive actions. */
@Composable
private fun destructive(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = MaterialTheme.colorScheme.error,
    contentColor = MaterialTheme.colorScheme.onError,
)

/*
 * Shows a user's links to outside AI apps and lets them be cut, either as a full dialog for the
 * signed-in user or as an inline list for one member. Both views follow the same loop. A
 * LaunchedEffect keyed on a tick counter reads the list from the injected ConnectionsApi. Each
 * Disconnect button sets a shared busy flag and launches a helper with the MutableState holders.
 * Its finally block clears busy and bumps the tick, so the list is read again whether the
 * disconnect succeeded or not. describeConnection turns each link into the sentence shown under
 * its app name.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.platform.CoversPage
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import java.util.concurrent.CancellationException

/** one plain sentence: what the app can see and do, and where. */
fun describeConnection(connection: Connection): String {
    // Each company becomes "name (code)", joined by " and ". For example, companies X/x1 and Y/y2
    // give "X (x1) and Y (y2)".
    val firms = connection.companies.joinToString(" and ") { "${it.name} (${it.code})" }
    // Only the exact string "READ" counts as read only; any other access value, including a
    // different case, is shown as read and change.
    val read = if (connection.access == "READ") "read only" else "read and change"
    // Swapping 'T' for a space and keeping 16 characters leaves the date, hour and minute of an
    // ISO-8601 timestamp. A null timestamp gives the "Not used yet." tail instead.
    val last = connection.lastUsedAt?.replace('T', ' ')?.take(16)?.let { " Last used $it." } ?: " Not used yet."
    return "$read, in $firms.$last"
}

/**
 * Dialog listing the signed-in user's connected AI apps, each with a button
 * to disconnect it; the list is read again after every disconnect.
 */
@Composable
fun ConnectedAppsDialog(onClose: () -> Unit) {
    // list stays null until the first read succeeds, and null is what selects the "Reading…" or
    // error text below.
    val api = koinInject<ConnectionsApi>()
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<Connection>?>(null) }
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Bumping tick restarts the LaunchedEffect below, which is how each disconnect triggers a
    // fresh read.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState

    // Runs once on entry and again on each tick change; a restart cancels any read still in
    // flight.
    LaunchedEffect(tick) {
        try {
            list = api.mine()
        } catch (t: CancellationException) {
            // Rethrown so that cancellation from a tick change or from leaving the dialog is not
            // shown as a read error.
            throw t
        } catch (t: Exception) {
            // A failed reread after a successful one keeps the old list; the message then appears
            // as the error alert further down.
            err = t.message ?: "Connected apps could not be read."
        }
    }

    AppDialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        CoversPage()
        ShortcutLayer {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Under 600dp the card fills the screen with square corners. Wider screens get a
                // padded card at most 600dp wide whose height is capped at the space left after
                // 24dp padding on each side.
                val phone = maxWidth < 600.dp
                val cardShape = if (phone) RoundedCornerShape(0.dp) else MaterialTheme.shapes.large
                val cardMod = if (phone) {
                    Modifier.fillMaxSize()
                } else {
                    Modifier.padding(24.dp).widthIn(max = 600.dp).fillMaxWidth().heightIn(max = maxHeight - 48.dp)
                }
                Surface(
                    modifier = cardMod,
                    shape = cardShape,
                    tonalElevation = 6.dp,
                ) {
                    Column {
                        Text(
                            "Connected AI apps",
                            modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp)
                                .semantics { heading() },
                            style = MaterialTheme.typography.titleLarge,
                        )
                        HorizontalDivider()
                        // On a phone the scroll area fills the remaining height, pinning the Done
                        // row to the bottom. On wider screens it may shrink to its content but
                        // never pushes the Done row off the card.
                        Column(
                            Modifier.weight(1f, fill = phone)
                                .verticalScroll(rememberScrollState())
                                .padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text(
                                "Apps such as Claude that you let read TickTalk as you. Each reads only what you " +
                                    "can, in the companies you ticked when you connected it, and what it reads goes " +
                                    "to that app's provider.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )

                            val current = list
                            when {
                                // Before any list arrives, a read error replaces "Reading…" in
                                // place rather than appearing as an alert.
                                current == null -> Text(err ?: "Reading…", style = MaterialTheme.typography.bodyMedium)
                                current.isEmpty() -> Text(
                                    "None. To connect Claude, add TickTalk as a custom connector in Claude's " +
                                        "settings and sign in when it asks.",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                else -> {
                                    current.forEach { c ->
                                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            Text(c.app, style = MaterialTheme.typography.titleSmall)
                                            Text(
                                                describeConnection(c),
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                            TextButton({
                                                    // Clearing the old error and note first means only
                                                    // the outcome of this disconnect is shown. busy
                                                    // turns off every Disconnect button in the list, not
                                                    // just this one.
                                                    busy = true; err = null; note = null
                                                    scope.launch {
                                                        try {
                                                            // The MutableState holders are passed rather than
                                                            // their values, so the helper works on the same
                                                            // state this dialog reads.
                                                            disconnectConnection(api, c, noteState, tickState, errState, busyState)
                                                        }
                                                        finally {
                                                            // In finally, so busy is cleared and the list reread
                                                            // even if the disconnect throws or is cancelled.
                                                            busy = false; tick++
                                                        }
                                                    }
                                                }, enabled = !busy) {
                                                Text("Disconnect…")
                                            }
                                        }
                                    }
                                }
                            }
                            // Once a list exists, the error is shown here instead of in the status
                            // text above.
                            if (list != null) err?.let { Alert(it, AlertKind.ERROR) }
                            note?.let { Alert(it, AlertKind.SUCCESS) }
                        }
                        HorizontalDivider()
                        Row(
                            Modifier.fillMaxWidth().padding(8.dp),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            TextButton(
                                onClick = onClose,
                                modifier = Modifier.shortcut(onClose, action = ShortcutAction.CANCEL),
                            ) { Text("Done") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One member's connected AI apps as an inline list, each with a disconnect
 * button that is off while [disabled] is set.
 */
@Composable
fun MemberConnections(accountPid: String, disabled: Boolean) {
    val api = koinInject<ConnectionsApi>()
    val scope = rememberCoroutineScope()
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    // Keyed on accountPid, so switching to another member drops the old list until the new read
    // finishes. The note is not keyed and carries over.
    var conns by remember(accountPid) { mutableStateOf<List<Connection>?>(null) }
    val noteState = remember { mutableStateOf<Pair<String, AlertKind>?>(null) }
    var note by noteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    LaunchedEffect(accountPid, tick) {
        // read every member's links and keep just this member's; a failure leaves null
        try {
            // A null result from members() and a failed read both end as null, and null lists
            // nothing.
            conns = api.members()?.filter { it.personPid == accountPid }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            conns = null
        }
    }

    // When conns is null or empty, nothing but the note is drawn.
    val current = conns ?: emptyList()
    if (current.isEmpty()) {
        // nothing to list: show only a pending message, if any
        note?.let { (text, kind) -> Alert(text, kind) }
        // Returning early still shows the note, so the outcome stays visible after this member's
        // last link is removed.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Connected AI apps", Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleSmall)
        current.forEach { c ->
            Text("${c.app}: ${describeConnection(c)}", style = MaterialTheme.typography.bodyMedium)
            // Unlike the dialog, the previous note is not cleared here before the new disconnect
            // starts.
            TextButton({
                            busy = true
                            scope.launch {
                                try {
                                    // The argument order differs from disconnectConnection: note,
                                    // busy, then tick.
                                    disconnectCompany(api, c, noteState, busyState, tickState)
                                }
                                finally {
                                    // Clears busy and rereads whatever the disconnect did, as in
                                    // the dialog.
                                    busy = false; tick++
                                }
                            }
                        }, enabled = !busy && !disabled) {
                    Text("Disconnect…")
                }
        }
        note?.let { (text, kind) -> Alert(text, kind) }
    }
}

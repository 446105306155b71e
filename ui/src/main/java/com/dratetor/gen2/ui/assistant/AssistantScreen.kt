/*
 * Lays out the assistant from an AssistantViewModel taken from Koin, which owns the chats, the
 * transcript, the draft, the status and the error; every button here only forwards to that view
 * model. The screen's own state covers just which panels and dialogs are open. AssistantScreen
 * places History beside the conversation column, or shows one of them at a time on a narrow
 * window, and hosts the settings, rename and delete dialogs outside the row. Transcript draws each
 * ChatItem, CallCard adds Confirm and Cancel for staged changes tracked in the view model's
 * outcomes and answering, and Composer swaps Send for Stop while a turn streams. assistantTopics
 * offers every menu screen except the assistant's own as a starter topic.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.crud.mediumWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.menu.ScreenKind
import org.koin.compose.viewmodel.koinViewModel

/** Starter topics for an empty chat: the other screens of the menu in hand. */
fun assistantTopics(offered: OfferedMenu): List<String> =
    offered.composites.filter { it.kind != ScreenKind.ASSISTANT }.map { it.menuLabel }

/**
 * The assistant: past chats beside the conversation, the set-up and error banners, and the
 * composer. On a narrow window the past chats take the place of the conversation while open.
 */
@Composable
fun AssistantScreen(topics: List<String>) {
    val vm = koinViewModel<AssistantViewModel>()
    // Keyed on the view model, so start runs once for each instance rather than on every
    // recomposition.
    LaunchedEffect(vm) { vm.start() }
    // Kept as MutableState objects rather than delegated values, so History can set them from a
    // row; a non-null chat opens the matching dialog.
    val renaming = remember { mutableStateOf<ChatSummary?>(null) }
    val deleting = remember { mutableStateOf<ChatSummary?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    var historyOpen by remember { mutableStateOf(false) }
    // At or above mediumWidth both panels show side by side, with History fixed at 260 dp; below
    // it, historyOpen decides which one panel shows.
    val wide = windowWidth() >= mediumWidth

    Row(Modifier.fillMaxSize()) {
        if (wide || historyOpen) {
            // On a narrow window History takes the whole row through weight, since the
            // conversation column is hidden; choosing a chat calls the lambda, which closes it
            // again.
            History(vm, if (wide) Modifier.width(260.dp) else Modifier.weight(1f), renaming, deleting) { historyOpen = false }
        }
        if (wide || !historyOpen) {
            Column(Modifier.weight(1f).fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The history button only appears on a narrow window, because on a wide one
                    // the list is always visible.
                    if (!wide) IconButton(onClick = { historyOpen = true }) { Icon(Icons.Default.History, "Past chats") }
                    Text(
                        vm.title.ifBlank { "New chat" }, Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(onClick = { settingsOpen = true }) { Icon(Icons.Default.Settings, "Assistant settings") }
                }
                // A non-null setupNeeded text shows a banner whose Set up button opens the same
                // dialog as the gear icon.
                vm.setupNeeded?.let { need ->
                    Banner(need, MaterialTheme.colorScheme.secondaryContainer) {
                        TextButton(onClick = { settingsOpen = true }) { Text("Set up") }
                    }
                }
                vm.error?.let { problem ->
                    Banner(problem, MaterialTheme.colorScheme.errorContainer) {
                        // Dismissing writes null straight into the view model's error, which
                        // removes the banner.
                        IconButton(onClick = { vm.error = null }) { Icon(Icons.Default.Close, "Dismiss") }
                    }
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Loading is checked first, so an empty chat shows the topics only once
                    // loading has finished.
                    when {
                        vm.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                        vm.items.isEmpty() -> Topics(vm, topics)
                        else -> Transcript(vm)
                    }
                }
                // The status line and its small spinner show only while the view model reports a
                // non-null status.
                vm.status?.let { doing ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                        Text(doing, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Composer(vm)
            }
        }
    }

    if (settingsOpen) AssistantSettingsDialog(vm) { settingsOpen = false }
    // The dialog calls rename with the pid captured here, then clears renaming, which removes the
    // dialog.
    renaming.value?.let { chat -> RenameDialog(chat, { vm.rename(chat.pid, it) }) { renaming.value = null } }
    // Always composed, and opened by a non-null deleting; a blank title gives a null body.
    // onConfirm reads the chat before clearing it, so delete gets the right pid.
    ConfirmDialog(
        open = deleting.value != null,
        title = "Delete this chat?",
        body = deleting.value?.title?.ifBlank { null },
        confirmLabel = "Delete",
        cancelLabel = "Cancel",
        destructive = true,
        onConfirm = { deleting.value?.let { vm.delete(it.pid) }; deleting.value = null },
        onDismiss = { deleting.value = null },
    )
}

/** New chat and the saved chats, newest first. */
@Composable
private fun History(
    vm: AssistantViewModel,
    modifier: Modifier,
    renaming: MutableState<ChatSummary?>,
    deleting: MutableState<ChatSummary?>,
    onChosen: () -> Unit,
) {
    Column(modifier.fillMaxHeight().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Starting a new chat also calls onChosen, so on a narrow window the conversation comes
        // back into view.
        OutlinedButton(onClick = { vm.newChat(); onChosen() }, Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Add, null); Text("New chat", Modifier.padding(start = 8.dp))
        }
        val chats = vm.chats
        val row = HistoryItemContent(chats, vm, onChosen, renaming, deleting)
        LazyColumn(Modifier.weight(1f)) {
            // The key lambda casts each element to ChatSummary and returns its pid, so rows are
            // keyed by chat pid rather than by position.
            items(
                count = chats.size,
                key = ItemKeyFunction({ (it as ChatSummary).pid }, chats),
                contentType = ItemContentTypeFunction(NullItemKey, chats),
            ) { index -> row(this, index) }
        }
    }
}

@Composable
private fun Banner(text: String, color: androidx.compose.ui.graphics.Color, action: @Composable () -> Unit) {
    // The text takes all width left over by weight, so the action always sits at the right-hand
    // end.
    Surface(color = color, shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f).padding(vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
            action()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Topics(vm: AssistantViewModel, topics: List<String>) {
    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Ask about your data, or start with a topic:", style = MaterialTheme.typography.bodyLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip only fills the draft, for example "What is in Orders?" for the topic Orders;
            // nothing is sent until Send is pressed.
            topics.forEach { topic ->
                SuggestionChip(onClick = { vm.draft = "What is in $topic?" }, label = { Text(topic) })
            }
        }
    }
}

@Composable
private fun Transcript(vm: AssistantViewModel) {
    val items = vm.items
    // Remembered so the scroll position survives recomposition while the LaunchedEffect below
    // moves it to the end.
    val state = rememberLazyListState()
    // Follows the conversation as it grows, the streamed answer included.
    LaunchedEffect(items) { if (items.isNotEmpty()) state.scrollToItem(items.lastIndex, Int.MAX_VALUE) }
    LazyColumn(Modifier.fillMaxSize(), state, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keys are list positions, so appending gives the new item the next index while earlier
        // items keep their keys, and a streamed answer updated in place keeps its key.
        items(count = items.size, key = TranscriptItemKey({ index, _ -> index }, items)) { index ->
            when (val item = items[index]) {
                is ChatItem.Asked -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = RoundedCornerShape(12.dp), modifier = Modifier.widthIn(max = 560.dp)) {
                        Text(item.text, Modifier.padding(10.dp), style = MaterialTheme.typography.bodyLarge)
                    }
                }
                is ChatItem.Answer -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Parts are drawn in the order they arrived, with words rendered as Markdown
                    // and each tool call as a card.
                    item.parts.forEach { part ->
                        when (part) {
                            is Part.Words -> MarkdownText(part.text)
                            is Part.Call -> CallCard(vm, part)
                        }
                    }
                    // The model label under an answer appears only when the item carries one.
                    item.model?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                is ChatItem.Noted -> Text(
                    item.text, style = MaterialTheme.typography.bodyMedium, fontStyle = FontStyle.Italic,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** A tool call: what it did, its result, and for a staged change the Confirm and Cancel buttons. */
@Composable
private fun CallCard(vm: AssistantViewModel, call: Part.Call) {
    val result = call.result
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(describeCall(call.name, call.input), style = MaterialTheme.typography.labelLarge)
            // An error result is drawn in the error color, and long results are cut to eight
            // lines.
            if (result != null && result.text.isNotEmpty()) {
                Text(
                    result.text, maxLines = 8, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
                    color = if (result.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Leaving the Column here means a call with no preview id gets no outcome line and no
            // buttons.
            val previewId = result?.previewId ?: return@Column
            val outcome = vm.outcomes[previewId]
            // Once an outcome is recorded for this preview, it replaces the buttons, so a change
            // cannot be answered twice from this card.
            if (outcome != null) {
                Text(outcome, style = MaterialTheme.typography.labelMedium)
            } else {
                // While this preview id is in answering, both buttons are disabled so only one
                // answer is in flight.
                val busy = previewId in vm.answering
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { vm.answerPreview(previewId, true) }, enabled = !busy) { Text("Confirm") }
                    OutlinedButton(onClick = { vm.answerPreview(previewId, false) }, enabled = !busy) { Text("Cancel") }
                }
            }
        }
    }
}

/** The provider and model in use, the prompt, and Send or Stop. */
@Composable
private fun Composer(vm: AssistantViewModel) {
    var choosing by remember { mutableStateOf(false) }
    val ready = vm.ready
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            // The chooser is disabled when no setup is ready, leaving only the label.
            TextButton(onClick = { choosing = true }, enabled = ready.isNotEmpty()) {
                // The label uses the provider's display name, falling back to its raw id and then
                // to "No provider", and appends the model after a middle dot, e.g. "Name · m1".
                val name = vm.settings?.providers?.firstOrNull { it.id == vm.provider }?.name ?: vm.provider ?: "No provider"
                Text(name + (vm.model?.let { " \u00b7 $it" } ?: ""), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            AppMenu(choosing, { choosing = false }) {
                ready.forEach { setup ->
                    val name = vm.settings?.providers?.firstOrNull { it.id == setup.provider }?.name ?: setup.provider
                    DropdownMenuItem(
                        text = { Text(name + (setup.model?.let { " \u00b7 $it" } ?: "")) },
                        onClick = { vm.provider = setup.provider; vm.model = setup.model; choosing = false },
                    )
                }
            }
        }
        OutlinedTextField(
            vm.draft, { vm.draft = it }, Modifier.weight(1f),
            placeholder = { Text("Ask the assistant") }, maxLines = 6,
        )
        // While a turn streams Stop replaces Send; Send stays disabled for a blank draft, spaces
        // only included.
        if (vm.streaming) {
            OutlinedButton(onClick = vm::stop) { Text("Stop") }
        } else {
            Button(onClick = vm::send, enabled = vm.draft.isNotBlank()) { Text("Send") }
        }
    }
}

@Composable
private fun RenameDialog(chat: ChatSummary, onRename: (String) -> Unit, onClose: () -> Unit) {
    // Keyed on the chat, so the field resets to that chat's title when a different chat is
    // renamed.
    var title by remember(chat) { mutableStateOf(chat.title) }
    DisableSelection {
        AlertDialog(
            onDismissRequest = onClose,
            title = { Text("Rename chat") },
            text = { OutlinedTextField(title, { title = it }, singleLine = true, label = { Text("Title") }) },
            confirmButton = {
                TextButton(onClick = { onRename(title); onClose() }, enabled = title.isNotBlank()) { Text("Rename") }
            },
            dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        )
    }
}

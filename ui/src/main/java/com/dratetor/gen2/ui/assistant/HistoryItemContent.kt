/*
 * Renders one row of a lazy chat history list: a clickable title that opens the chat, and a
 * three-dot button that toggles a menu for that row. Rename and Delete do not act on the chat
 * themselves; they write it into the renaming or deleting state owned by the caller, which acts on
 * it. Tapping the row runs ChatOpenAction, which opens the chat in the view model before calling
 * onChosen. A row is highlighted when its pid equals the view model's chatPid.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.AppMenuItem
import com.dratetor.gen2.ui.common.AppMenuSeparator

/**
 * All rows share one instance of each of the renaming and deleting states. Calling the instance
 * with a scope and an index renders the row for that index, so it can serve as a lazy list item
 * body.
 */
internal class HistoryItemContent(
    private val items: List<ChatSummary>,
    private val vm: AssistantViewModel,
    private val onChosen: () -> Unit,
    private val renaming: androidx.compose.runtime.MutableState<ChatSummary?>,
    private val deleting: androidx.compose.runtime.MutableState<ChatSummary?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must be within items, or this throws IndexOutOfBoundsException.
        val chat = items[index]
        // A selected row gets secondaryContainer. Other rows get the surface color at zero alpha,
        // so their background cannot be seen.
        val selected = chat.pid == vm.chatPid
        // Each row has its own menu state, and it is lost when the row leaves the composition.
        var menu by remember { mutableStateOf(false) }

        // The clip comes before the background, so the highlight has rounded corners. The padding
        // comes after clickable, so the padded strip also takes taps. Remembering with vm, chat
        // and onChosen as keys keeps one ChatOpenAction until one of them changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (selected) MaterialTheme.colorScheme.secondaryContainer
                    else MaterialTheme.colorScheme.surface.copy(alpha = 0f)
                )
                .clickable(onClick = remember(vm, chat, onChosen) { ChatOpenAction(vm, chat, onChosen) })
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank or whitespace-only title shows the fallback text. The text is cut to one
            // ellipsized line, and weight(1f) takes the spare width so the button stays at the
            // right end.
            Text(
                chat.title.ifBlank { "Untitled chat" },
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The Box anchors the menu to the button.
            Box {
                // The button toggles the menu, so a second tap closes it.
                IconButton(
                    onClick = { menu = !menu },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(Entypo.DotsThreeVertical, contentDescription = "Chat actions", modifier = Modifier.size(16.dp))
                }
                // Dismissing the menu only closes it and leaves both shared states unchanged.
                AppMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                ) {
                    // Stores the chat in the caller-owned state, then closes this row's menu.
                    AppMenuItem("Rename", onClick = {
                        renaming.value = chat
                        menu = false
                    }, leadingIcon = {
                        Icon(Entypo.Pencil, contentDescription = null, modifier = Modifier.size(16.dp))
                    })
                    AppMenuSeparator()
                    // Same pattern as Rename, using the deleting state.
                    AppMenuItem("Delete", onClick = {
                        deleting.value = chat
                        menu = false
                    }, leadingIcon = {
                        Icon(Entypo.Trash, contentDescription = null, modifier = Modifier.size(16.dp))
                    })
                }
            }
        }
    }
}

/**
 * ChatOpenAction implements the function type directly, so clickable can take it as its onClick.
 */
private class ChatOpenAction(
    private val vm: AssistantViewModel,
    private val chat: ChatSummary,
    private val onChosen: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Opens the chat in the view model first, and only then calls onChosen.
        vm.open(chat.pid)
        onChosen()
    }
}

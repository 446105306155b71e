/*
 * Builds two dropdown entries for one chat summary, sharing one menu flag and two chat-holding
 * states. Each click calls setHistoryMenu with false, then passes the same chat to setRenaming or
 * setDeleting.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ChatMenuItems(
    private val chat: ChatSummary,
    private val menu: MutableState<Boolean>,
    private val renaming: MutableState<ChatSummary?>,
    private val deleting: MutableState<ChatSummary?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(appMenu: ColumnScope) {
        run {
            DropdownMenuItem(text = ComposableSingletonsAssistantScreenKt.lambda_494086153,
                onClick = remember(chat) {
                    {
                        setHistoryMenu(menu, false)
                        setRenaming(renaming, chat)
                    }
                },
                leadingIcon = ComposableSingletonsAssistantScreenKt.lambda_2147407526)
            // This entry mirrors the first one, but it hands the chat to setDeleting instead of
            // setRenaming.
            DropdownMenuItem(text = ComposableSingletonsAssistantScreenKt.lambda_333052558,
                onClick = remember(chat) {
                    {
                        setHistoryMenu(menu, false)
                        setDeleting(deleting, chat)
                    }
                },
                leadingIcon = ComposableSingletonsAssistantScreenKt.lambda_629112625)
        }
    }
}

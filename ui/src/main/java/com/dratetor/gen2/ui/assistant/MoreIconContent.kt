/*
 * Draws the MoreVert icon at 18 dp with a description tied to one chat.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class MoreIconContent(private val chat: ChatSummary) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The description embeds the title, so two rows get different labels: a chat titled
        // Recipes reads "More for Recipes".
        Icon(
            Icons.Default.MoreVert, contentDescription = "More for ${chat.title}",
            modifier = Modifier.size(18.dp),
        )
    }
}

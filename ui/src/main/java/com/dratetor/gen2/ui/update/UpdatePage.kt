/*
 * Shows a full-screen page saying the running version of TickTalk is no longer supported, built
 * from an UpdateState. The body sentence comes from updateRequiredText, which uses the same state
 * to pick the version to name and the install advice. A download button appears only when the
 * state carries a download value. A check-again button is always shown, and what it does is left
 * to the caller through onCheckAgain.
 */
package com.dratetor.gen2.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dratetor.gen2.ui.auth.AppWordmark
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.lock.Card
import com.dratetor.gen2.ui.lock.Lights
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.theme.LocalAppTheme

@Composable
fun UpdatePage(
    state: UpdateState,
    onCheckAgain: () -> Unit,
) {
    // Theme tokens are read once per composition and supply both the page background and the
    // secondary text color.
    val t = LocalAppTheme.current.tokens
    CoversPage()

    ShortcutLayer(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(t.bgDefault)
                // Keeps awaiting pointer events so the page sits as a layer of its own
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        // The loop never exits by itself; it runs until the pointerInput coroutine
                        // is cancelled when the Box leaves composition, and the Unit key keeps
                        // recomposition from restarting it.
                        while (true) {
                            awaitPointerEvent()
                        }
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Lights is the first child of the Box, so it is drawn beneath the scrolling Column.
            Lights()

            // The padding comes after verticalScroll, so it is part of the scrolled content rather
            // than a fixed inset.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppWordmark()

                // The width is capped before fillMaxWidth, so on a 400dp-wide screen the card
                // takes 368dp (400 minus 2×16 padding), and on wide screens it stops at 520dp.
                Card(
                    modifier = Modifier
                        .widthIn(max = 520.dp)
                        .fillMaxWidth(),
                ) {
                    Text(
                        "Update TickTalk",
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.semantics { heading() },
                    )
                    Text(
                        updateRequiredText(state),
                        color = t.textSecondary,
                        modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
                    )

                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The button only exists when download is non-null, which matches the
                        // download advice updateRequiredText chooses for that case.
                        state.download?.let { url ->
                            Button(onClick = { openWindow(url) }) {
                                Text("Download update")
                            }
                        }
                        TextButton(onClick = onCheckAgain) {
                            Text("Check again")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Example: available null, minimum "2.0", current "1.5", download set gives "This version of
 * TickTalk (1.5) is no longer supported. Version 2.0 is ready to install. Download the update,
 * install it over this one, then open TickTalk again."
 */
fun updateRequiredText(state: UpdateState): String {
    // Available wins over minimum; when both are null, the sentence ends with a bare period.
    val required = state.available ?: state.minimum
    // When current is null this is an empty string, so no empty parentheses appear.
    val current = state.current?.let { " ($it)" }.orEmpty()
    val available = required?.let { ". Version $it is ready to install." } ?: "."
    val action = if (state.download != null) {
        " Download the update, install it over this one, then open TickTalk again."
    } else {
        " Install the update from where you installed TickTalk, then open it again."
    }
    return "This version of TickTalk$current is no longer supported$available$action"
}

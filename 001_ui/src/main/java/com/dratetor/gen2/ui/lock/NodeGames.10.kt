package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.ThemeTokens

/**
 * Emits several children with no container of its own, so the caller's layout decides how they
 * stack.
 */
@Composable
private fun GamePanelContent(which: NodeGame, tokens: ThemeTokens, game: Game) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(which.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(game.score, color = tokens.textSecondary)
    }
    Text(
        which.how,
        color = tokens.textSecondary,
        fontSize = 14.4.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
    )
    // Size picker and restart button. Changing the size starts a fresh board.
    Row(
        Modifier.padding(bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SizePicker(
            sizes = game.sizes,
            size = game.size,
            onSize = remember(game) { game::newGame },
        )
        // game.size is read when clicked, not when remembered, so the restart uses whatever size
        // is current.
        OutlinedButton(onClick = remember(game) { { game.newGame(game.size) } }) {
            Text("New game", fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
    Board { boardContent(game) }
    // Polite live region lets screen readers announce status changes without interrupting speech.
    Text(
        game.status,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

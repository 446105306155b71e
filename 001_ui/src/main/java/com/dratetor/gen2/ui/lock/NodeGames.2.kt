package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.menu.lucide
import com.dratetor.gen2.ui.theme.localAppTheme

/**
 * pressed drives the semantics as well as the fill and border, so the pressed state is not
 * conveyed by color alone.
 */
@Composable
private fun GameCard(game: NodeGame, pressed: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val t = localAppTheme.current.tokens
    // Pressed: white at 8 % with a 2 dp node-colored border; else white at 4 % with a 1 dp divider border.
    Surface(
        modifier = modifier.clickable(onClick = onClick).semantics { gameCardSemantics(pressed, this) },
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = if (pressed) 0.08f else 0.04f),
        contentColor = t.textPrimary,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(if (pressed) 2.dp else 1.dp, if (pressed) game.node else t.divider),
    ) {
        gameCardContent(game, t)
    }
}

/**
 * The when has no else branch, so a new NodeGame entry will not compile until it gets an icon here
 * and a driver in GamePanel.
 */
private fun gameIcon(game: NodeGame): ImageVector = when (game) {
    NodeGame.LINK -> lucide("link", defaultWidth = 40.dp) { gameIconLink() }
    NodeGame.UNTANGLE -> lucide("untangle", defaultWidth = 40.dp) { gameIconUntangle() }
    NodeGame.DOTS -> lucide("dots", defaultWidth = 40.dp) { gameIconDots() }
}

@Composable
private fun GamePanel(which: NodeGame, store: GameStore) {
    val t = localAppTheme.current.tokens
    // Re-creates the Game driver when the selected game or the store changes.
    val game = remember(which, store) { when (which) {
        // Each driver is built from the store alone, so state that must survive switching games
        // has to live in store.
        NodeGame.LINK -> LinkGame(store)
        NodeGame.UNTANGLE -> UntangleGame(store)
        NodeGame.DOTS -> DotsGame(store)
    } }
    Card(Modifier.fillMaxWidth().padding(top = 16.dp), Modifier.padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 16.dp)) {
        gamePanelContent(which, t, game)
    }
}

/*
 * Shows a game as a tappable card and draws the board for the active game. GameCard puts an icon,
 * title and blurb inside CardContent. gameIcon builds the icon for each NodeGame variant, and
 * GamePanelContent sends a Game to its matching board composable.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.menu.lucide
import com.dratetor.gen2.ui.theme.LocalThemeTokens

@Composable
private fun GameCard(
    game: NodeGame,
    pressed: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The theme tokens supply the blurb's secondary text color, so the blurb follows the current
    // theme.
    val tokens = LocalThemeTokens.current
    CardContent(pressed = pressed, modifier = modifier, onClick = onClick) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The content description is null, so the icon is decorative and the title text
            // carries the meaning.
            Icon(
                imageVector = gameIcon(game),
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                tint = game.node
            )
            Column(Modifier.padding(start = 12.dp)) {
                Text(
                    game.title, fontWeight = FontWeight.Bold,
                )
                Text(
                    game.blurb,
                    color = tokens.textSecondary,
                    fontSize = 13.6.sp, lineHeight = 18.sp,
                )
            }
        }
    }
}

private fun gameIcon(game: NodeGame): ImageVector = when (game) {
    // A hub node with three spokes ending in nodes
    is NodeGame.Link -> lucide {
        // Three spokes run from (20,20) to (20,6), (34,20) and (9,31). Each spoke end gets a small
        // circle, and the radius-7 circle covers the hub.
        path("M20 20V6M20 20h14M20 20 9 31", strokeWidth = 4.5f)
        circle(20f, 6f, 4.5f, true)
        circle(34f, 20f, 4.5f, true)
        circle(9f, 31f, 4.5f, true)
        circle(20f, 20f, 7f, true)
    }
    // Crossing edges with a node at each end
    is NodeGame.Untangle -> lucide {
        path("M7 9 33 31M7 31 33 9M7 9v22", strokeWidth = 3.5f)
        // Each circle sits on a line endpoint, so every edge ends at a node.
        for ((x, y) in listOf(7f to 9f, 33f to 31f, 7f to 31f, 33f to 9f)) {
            circle(x, y, 5f, true)
        }
    }
    // A filled box on a 3x3 grid of dots
    is NodeGame.Dots -> lucide {
        path("M6 6h14v14H6z", true, 0.25f, 0f)
        path("M6 6h14v14H6zM20 20h14", strokeWidth = 3.5f)
        // Nested loops pair 6, 20 and 34 into nine dots. They match the box corners and the end of
        // the line at (34,20).
        for (y in listOf(6f, 20f, 34f)) {
            for (x in listOf(6f, 20f, 34f)) {
                circle(x, y, 3.5f, true)
            }
        }
    }
}

@Composable
private fun GamePanelContent(game: Game) {
    // A Game that matches none of these subtypes renders nothing.
    when (game) {
        is LinkGame -> LinkBoard(game)
        is UntangleGame -> UntangleBoard(game)
        is DotsGame -> DotsBoard(game)
    }
}

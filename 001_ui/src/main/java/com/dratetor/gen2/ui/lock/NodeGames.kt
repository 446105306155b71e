package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * brand(0) gives TOP and brand(1) gives BOTTOM.
 */
private val TOP    = Color(0xFF6366F1)
private val BOTTOM = Color(0xFFD946EF)
private val UNLIT    = Color(0xFF334155)
private val AMBER    = Color(0xFFF59E0B)

// Straight per-channel blend from TOP to BOTTOM, fully opaque.
private fun brand(t: Float): Color = Color(
    TOP.red + (BOTTOM.red - TOP.red) * t,
    TOP.green + (BOTTOM.green - TOP.green) * t,
    TOP.blue + (BOTTOM.blue - TOP.blue) * t,
)
private val BEST: KSerializer<Map<String, Int>> = MapSerializer(String.serializer(), Int.serializer())

/**
 * Intro text and the game menu; the panel of the chosen game (restored from the "last" entry
 * of [store]) is shown below it.
 */
@Composable
fun NodeGames(store: GameStore, modifier: Modifier = Modifier) {
    val tokens = LocalAppTheme.current.tokens
    // A missing "last" entry, or a key that matches no NodeGame, leaves nothing chosen and no
    // panel shown. The value is read again only when store changes.
    val chosen = remember(store) { mutableStateOf(store.get("last", String.serializer())
        ?.let { key -> NodeGame.entries.firstOrNull { it.key == key } }) }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("WHILE YOU'RE AWAY", fontSize = 12.8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.16.em, modifier = Modifier.padding(top = 8.dp))
        Text("Three small puzzles, one for each node in our logo. Nothing moves until you do, and your games stay in this browser.",
            color = tokens.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 544.dp).padding(top = 6.dp, bottom = 16.dp))

        // The menu gets the chosen state so it can change the selection.
        BoxWithConstraints(Modifier.fillMaxWidth()) { boxContent(chosen, store, this) }

        // Keying the panel by the chosen game means switching games starts a fresh panel, so no
        // remembered state carries over from the previous game.
        chosen.value?.let { key(it) { GamePanel(it, store) } }
    }
}

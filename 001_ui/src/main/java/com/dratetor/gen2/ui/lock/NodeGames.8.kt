package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Reads maxWidth, so it only works inside BoxWithConstraints.
 */
@Composable
private fun BoxWithConstraintsScope.nodeGamesContent(
    chosen: MutableState<Game?>,
    store: GameStore,
) {
    // Below 720dp the cards are stacked in a column, otherwise they share a row.
    val narrow = maxWidth < 720.dp

    // Both layouts call this one lambda, so only the modifier differs between them.
    val cards: @Composable (Modifier) -> Unit = { cell -> nodeGamesCell(chosen, store, cell) }

    if (narrow) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            cards(Modifier.fillMaxWidth())
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // weight(1f) needs the enclosing RowScope and gives each weighted cell an equal share
            // of the width left after the 12dp gaps.
            cards(Modifier.weight(1f))
        }
    }
}

// State text of a game card: "open" while it is pressed.
private fun SemanticsPropertyReceiver.gameCardSemantics(pressed: Boolean) {
    stateDescription = if (pressed) "open" else ""
}

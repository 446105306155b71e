package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.auth.AlertTone
import com.dratetor.gen2.ui.auth.AuthAlert

/**
 * The body of the legal page: the top bar, then an error, a loading indicator
 * or the loaded document set. On wide screens the navigation sits beside the
 * article; otherwise a document picker is shown above it.
 */
@Composable
private fun BoxWithConstraintsScope.LegalPageContent(
    doc: String,
    onBack: () -> Unit,
    leave: Pair<String, () -> Unit>,
    set: MutableState<LegalSet?>,
    failed: MutableState<Boolean>,
    onOpen: (String) -> Unit,
) {
    val wide = maxWidth >= NavBeside
    // A new document starts scrolled to the top.
    val scroll = remember(doc) { ScrollState(0) }
    // The top bar sits inside the scrolling column, so it scrolls away with the content.
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        TopBar(onBack, leave)
        // Centred and capped at 1200dp so lines stay readable on very wide screens.
        Column(
            Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 1200.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = if (wide) 40.dp else 24.dp)
        ) {
            // Reading the state once into a local lets the null check smart-cast it, which a
            // MutableState property read cannot.
            val loaded = set.value
            // A failure is checked first, so the error shows even if a set was loaded.
            if (failed.value) {
                AuthAlert("The Legal pages could not be loaded. Reload the page to try again.", AlertTone.ERROR)
            } else if (loaded == null) {
                Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.semantics { contentDescription = "Reading the Legal pages" })
                }
            } else if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                    Nav(loaded, loaded.shown(doc).id, onOpen, Modifier.width(260.dp))
                    // The nav keeps a fixed 260dp and the article takes what is left. With the
                    // column at its 1200dp cap, 16dp padding each side leaves 1168dp, so the
                    // article gets 1168 - 260 - 48 = 860dp.
                    Article(loaded, loaded.shown(doc), onOpen, Modifier.weight(1f))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    DocumentChoice(loaded, loaded.shown(doc), onOpen)
                    Article(loaded, loaded.shown(doc), onOpen, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

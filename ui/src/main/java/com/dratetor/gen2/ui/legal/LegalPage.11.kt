/*
 * Chooses one of three arrangements for the legal page from the available width, whether a back
 * callback was given and the requested document, then places the top nav and the document body or
 * a nav list. pickLayout returns the arrangement code that the when below branches on, and
 * useStackedLayout settles the fallback case. Every arrangement draws TopNav first with the same
 * doc, onOpen and onBack.
 */
package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LegalPage(doc: String?, onOpen: (String) -> Unit, onBack: (() -> Unit)?, leave: Pair<String, () -> Unit>?) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // A back callback is what marks the desktop case here.
            val layout = pickLayout(maxWidth, isDesktop = onBack != null, doc = doc)
            when (layout) {
                // Code 2 puts the top nav and the document body side by side in a row.
                2 -> Row(Modifier.fillMaxSize()) {
                    TopNav(doc, onOpen, onBack)
                    DocumentBody(setState.value, failed.value, doc)
                }
                // Code 0 stacks the same two children vertically.
                0 -> Column(Modifier.fillMaxSize()) {
                    TopNav(doc, onOpen, onBack)
                    DocumentBody(setState.value, failed.value, doc)
                }
                else -> Column(Modifier.fillMaxSize()) {
                    TopNav(doc, onOpen, onBack)
                    // Any other code shows the body when useStackedLayout allows it, and otherwise
                    // only the scrolling MNav list, never both.
                    if (useStackedLayout(maxWidth, doc)) {
                        DocumentBody(setState.value, failed.value, doc)
                    } else {
                        // weight(1f) gives the scrolling nav list the height left after the top
                        // nav, keeping room for the spacer below.
                        Column(Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState())) {
                            MNav(doc, onOpen)
                        }
                    }
                    // This 12 dp spacer ends the fallback column in both of its cases; codes 0 and
                    // 2 add none.
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
}

package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.lock.Lights
import com.dratetor.gen2.ui.theme.LocalAppTheme
import java.util.concurrent.CancellationException
import org.koin.compose.koinInject

private val NavBeside: Dp = 900.dp

@Composable
fun LegalPage(doc: String?, onOpen: (String) -> Unit, onBack: (() -> Unit)?, leave: Pair<String, () -> Unit>?) {
    val library = koinInject<LegalLibrary>()
    val tokens = LocalAppTheme.current.tokens
    // Null covers both "still loading" and "load failed"; the failed flag tells the two apart.
    val setState = remember { mutableStateOf<LegalSet?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Keyed on the injected library, so the load runs once per composition and again only if a
    // different instance is injected.
    LaunchedEffect(library) {
        try { setState.value = library.load() } catch (e: Exception) {
            // Rethrow cancellation so that leaving the composition stops the load instead of being
            // recorded as a failed load.
            if (e is CancellationException) throw e
            failed.value = true            // leave the set null and mark the load as failed
        }
    }

    Box(
        Modifier.fillMaxSize().background(tokens.bgDefault),
        contentAlignment = Alignment.TopStart,
    ) {
        Lights()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // A back callback is what marks the desktop case here.
            val layout = pickLayout(maxWidth, isDesktop = onBack != null, doc = doc)
            when (layout) {
                2 -> Row(Modifier.fillMaxSize()) {
                    TopNav(doc, onOpen, onBack)
                    DocumentBody(setState.value, failed.value, doc)
                }
                0 -> Column(Modifier.fillMaxSize()) {
                    TopNav(doc, onOpen, onBack)
                    DocumentBody(setState.value, failed.value, doc)
                }
                else -> Column(Modifier.fillMaxSize()) {
                    TopNav(doc, onOpen, onBack)
                    if (useStackedLayout(maxWidth, doc)) {
                        DocumentBody(setState.value, failed.value, doc)
                    } else {
                        // weight(1f) gives the scrolling nav list the height left after the top
                        // nav, keeping room for the spacer below.
                        Column(Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState())) {
                            MNav(doc, onOpen)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

package com.dratetor.gen2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.common.LoadingBar
import com.dratetor.gen2.ui.components.screenComponents
import com.dratetor.gen2.ui.composite.LocalCompositeSlots
import com.dratetor.gen2.ui.di.appModules
import com.dratetor.gen2.ui.keys.LocalShortcutHost
import com.dratetor.gen2.ui.keys.ShortcutKeys
import com.dratetor.gen2.ui.keys.rememberShortcutHost
import com.dratetor.gen2.ui.lock.LockPage
import com.dratetor.gen2.ui.shell.Shell
import com.dratetor.gen2.ui.theme.AppTheme
import com.dratetor.gen2.ui.theme.ThemedPage
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.dsl.koinConfiguration

@Composable
fun App() {
    KoinApplication(configuration = koinConfiguration { modules(appModules()) }) {
        // Resolved inside KoinApplication, because koinInject needs the Koin context that it sets
        // up.
        val session = koinInject<Session>()
        SignedIn(session)
    }
}

/**
 * Themed full-size page with an optional loading bar pinned to the top.
 */
@Composable
private fun Page(bar: BarAt, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
        ThemedPage(Modifier.fillMaxSize()) {
            content()
            if (bar != BarAt.NONE) {
                // Drawn after the content so the bar sits on top. Only NOW passes true; any other
                // value except NONE passes false.
                LoadingBar(Modifier.align(Alignment.TopCenter), bar == BarAt.NOW)
            }
        }
    }
}

@Composable
private fun SignedIn(session: Session) {
    // Once the session has been unlocked the shell stays composed, even if it locks again.
    var shell by remember { mutableStateOf(!session.locked) }
    // This latches once a composition sees the session unlocked. Nothing in this function sets it
    // back to false.
    if (!session.locked) {
        shell = true
    }
    // Provided above both the shell and the lock page so they share one shortcut host.
    val shortcuts = rememberShortcutHost(koinInject<ShortcutKeys>())
    CompositionLocalProvider(
        LocalShortcutHost provides shortcuts,
        LocalCompositeSlots provides screenComponents,
    ) {
        Box(Modifier.fillMaxSize()) {
            if (shell) {
                Shell()
            }
            // Placed after the shell inside the Box, so the lock page draws over it while the
            // shell stays composed and keeps its state underneath.
            if (session.locked) {
                AppTheme(3) {
                    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
                        LockPage(session)
                    }
                }
            }
        }
    }
}

/*
 * Starts a Koin container from appModules, then hands SignedIn the Session resolved from it.
 */
package com.dratetor.gen2.ui

import androidx.compose.runtime.Composable
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.di.appModules
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.dsl.koinConfiguration

@Composable
fun App() {
    KoinApplication(configuration = koinConfiguration { modules(appModules()) }) {
        // Resolved inside the KoinApplication content, where that container is available to
        // koinInject.
        val session = koinInject<Session>()
        SignedIn(session)
    }
}

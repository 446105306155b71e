package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.dratetor.gen2.ui.platform.addressBar

@Composable
fun rememberAccountNavigator(): AccountNavigator {
    val nav = remember { AccountNavigator(addressBar()) }
    // Keyed on nav, so listening starts once and stops when leaving composition.
    DisposableEffect(nav) {
        val stop = nav.listen()
        onDispose { stop() }
    }
    return nav
}

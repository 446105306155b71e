package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.session.SessionJar
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.cookies.HttpCookies

// Cookies, including the session cookie, are kept in SessionJar.
fun HttpClientConfig<*>.platformSession() {
    // Every client built here shares the single SessionJar cookie store.
    install(HttpCookies) {
        storage = SessionJar
    }
}

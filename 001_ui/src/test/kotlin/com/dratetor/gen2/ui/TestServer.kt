package com.dratetor.gen2.ui

import com.dratetor.gen2.server.Backend

/** The backend's stand-in, started once in this JVM on a free port, with the app pointed at it. */
object TestServer {
    val backend: Backend by lazy { Backend(0).start().also { DeviceServer.launchOverride = it.url } }

    /** Starts it if needed and reloads the seed, ending every session. */
    fun fresh(): Backend = backend.also { it.reseed() }
}

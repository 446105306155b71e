package com.dratetor.gen2.ui

import com.dratetor.gen2.server.Backend
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.di.appModules
import io.ktor.client.HttpClient
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.jupiter.api.extension.AfterAllCallback
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.ExtensionContext
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/** The backend's stand-in, started once in this JVM on a free port, with the app pointed at it. */
object TestServer {
    val backend: Backend by lazy { Backend(0).start().also { DeviceServer.launchOverride = it.url } }

    /** Starts it if needed and reloads the seed, ending every session. */
    fun fresh(): Backend = backend.also { it.reseed() }

    /** The app's own HTTP client (session cookies, XSRF header, session signals). */
    fun client(): HttpClient = createHttpClient(SessionSignals(), RequestActivity())

    /** The app's client with [email] signed in (in [tenant] when it has two); Ada of ACME by default. */
    suspend fun signedIn(email: String = "ada@acme.test", password: String = "Ada-pass-1", tenant: String? = null): HttpClient =
        client().also { AuthApi(it).run { session(); check(signIn(email, password, tenant).authenticated) } }

    /** The app's own graph (di/Modules.kt) with nothing left from an earlier one: graphs of the same
     *  modules share their singles, so closing any of them drops the singles that all of them made. */
    fun graph(): KoinApplication {
        koinApplication { modules(appModules()) }.close()
        return koinApplication { modules(appModules()) }
    }

    /** A fresh seed, [email] signed in, and the app's own graph over that session. */
    fun app(email: String = "ada@acme.test", password: String = "Ada-pass-1", tenant: String? = null): KoinApplication {
        fresh()
        runBlocking { signedIn(email, password, tenant) }
        return graph().also { runBlocking { it.koin.get<SessionStore>().refresh() } }
    }
}

/** Runs `Dispatchers.Main` on a thread of the test class's own, as the view models' scopes need. */
@OptIn(ExperimentalCoroutinesApi::class, DelicateCoroutinesApi::class)
class MainDispatcher : BeforeAllCallback, AfterAllCallback {
    private val main = newSingleThreadContext("main")

    override fun beforeAll(context: ExtensionContext) = Dispatchers.setMain(main)

    override fun afterAll(context: ExtensionContext) {
        Dispatchers.resetMain()
        main.close()
    }
}

package com.dratetor.gen2.ui.platform

import com.jetbrains.cef.JCefAppConfig
import com.dratetor.gen2.ui.session.SessionJar
import io.ktor.http.Url
import java.io.File
import java.util.Date
import org.cef.CefApp
import org.cef.SystemBootstrap
import org.cef.callback.CefCompletionCallback
import org.cef.network.CefCookie
import org.cef.network.CefCookieManager

/**
 * The shared JCEF (Chromium) instance, started lazily, once; [app] is null
 * when Chromium could not be started.
 */
object Chromium {
    /**
     * Computed at most once: a failed start is printed and yields null, and that null is kept, so
     * start is never retried.
     */
    val app: CefApp? by lazy {
        runCatching { start() }
            .onFailure { System.err.println("Chromium: $it") }
            .getOrNull()
    }

    private fun start(): CefApp {
        val config = JCefAppConfig.getInstance()
        val args = config.appArgsAsList.toMutableList().apply {
            add("--enable-unsafe-swiftshader")
        }
        // Per-process cache directory, deleted again when the process exits.
        val cacheDir = File(System.getProperty("java.io.tmpdir"), "rpm-chromium-${ProcessHandle.current().pid()}")
            .apply { mkdirs() }
        val settings = config.cefSettings.apply {
            cache_path = cacheDir.absolutePath
            persist_session_cookies = false
            windowless_rendering_enabled = false
        }
        // A configured helper process must be executable.
        settings.browser_subprocess_path?.let { path ->
            val helper = File(path)
            check(helper.canExecute()) { "Chromium has no $helper" }
        }
        config.loader?.let { SystemBootstrap.setLoader(it) }
        CefApp.setIsRemoteEnabled(false)
        // Startup must succeed before the instance is created; both calls get the same arguments.
        check(CefApp.startup(args.toTypedArray())) { "Chromium did not start" }
        val created = CefApp.getInstance(args.toTypedArray(), settings, null)

        // Dispose Chromium and remove its cache directory on exit.
        Runtime.getRuntime().addShutdownHook(Thread {
            // A failing dispose must not stop the cache directory from being deleted.
            runCatching { created.dispose() }
            cacheDir.deleteRecursively()
        })
        return created
    }

    /**
     * Runs [then] once the session cookies for [url] are in Chromium's global
     * store, or at once when Chromium is unavailable.
     */
    fun shareSession(url: String, then: () -> Unit) {
        val cefApp = app ?: return then()
        // [then] runs only if the reported state is INITIALIZED; for any other state it is never
        // called.
        cefApp.onInitialization { state ->
            if (state == CefApp.CefAppState.INITIALIZED) setCookies(url, then)
        }
    }

    private fun setCookies(url: String, then: () -> Unit) {
        // Without a global cookie manager, [then] still runs, with no cookies set.
        val manager = CefCookieManager.getGlobalManager() ?: return then()
        val address = Url(url)
        val now = Date()
        // With no session pairs, the store is still flushed and [then] still runs.
        for ((name, value) in SessionJar.pairs(address)) {
            manager.setCookie(
                url,
                CefCookie(
                    name, value,
                    /* domain = */ "",
                    /* path = */ "/",
                    /* secure = */ address.protocol.name == "https",
                    /* httponly = */ true,
                    /* creation = */ now,
                    /* lastAccess = */ now,
                    /* hasExpires = */ false,
                    /* expires = */ null,
                ),
            )
        }
        // [then] runs once the cookie store has been flushed.
        manager.flushStore(object : CefCompletionCallback {
            override fun onComplete() = then()
        })
    }
}

/*
 * Starts one shared JCEF runtime on first use and supplies the helpers that embed its windowed
 * browsers in Compose. The lazy app starts Chromium with a per-process cache and a shutdown hook.
 * shareSession waits for initialization, copies SessionJar cookies into the global cookie store
 * and flushes it before calling back. On Linux, prepareChromium has to run before Chromium touches
 * the X display. The CefClient extensions install load, request and popup handlers whose UI work
 * is posted to the Swing thread through onUi, and ChromiumView disposes the browser and client it
 * is given when it leaves composition.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import java.awt.BorderLayout
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefRendering
import org.cef.handler.CefLifeSpanHandlerAdapter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest

/**
 * The shared JCEF (Chromium) instance, started lazily, once; [app] is null
 * when Chromium could not be started.
 */
object Chromium {
    /**
     * A failed start is logged and cached as null, so later reads of app do not retry the startup.
     */
    val app: CefApp? by lazy {
        runCatching { start() }
            .onFailure { System.err.println("Chromium: $it") }
            .getOrNull()
    }

    private fun start(): CefApp {
        val config = JCefAppConfig.getInstance()
        // The same argument list, with the swiftshader flag added, is passed to both startup and
        // getInstance.
        val args = config.appArgsAsList.toMutableList().apply {
            add("--enable-unsafe-swiftshader")
        }
        // Per-process cache directory, deleted again when the process exits.
        val cacheDir = File(System.getProperty("java.io.tmpdir"), "rpm-chromium-${ProcessHandle.current().pid()}")
            .apply { mkdirs() }
        val settings = config.cefSettings.apply {
            cache_path = cacheDir.absolutePath
            // Session cookies are not persisted, so they do not carry over into the next process's
            // cache directory.
            persist_session_cookies = false
            windowless_rendering_enabled = false
        }
        // A configured helper process must be executable.
        settings.browser_subprocess_path?.let { path ->
            val helper = File(path)
            check(helper.canExecute()) { "Chromium has no $helper" }
        }
        config.loader?.let { SystemBootstrap.setLoader(it) }
        // startup has to succeed before getInstance; a false return throws here, and app then
        // becomes null.
        check(CefApp.startup(args.toTypedArray())) { "Chromium did not start" }
        val created = CefApp.getInstance(args.toTypedArray(), settings)

        // Dispose Chromium and remove its cache directory on exit.
        Runtime.getRuntime().addShutdownHook(Thread {
            // A failing dispose is swallowed, so the cache directory is still deleted.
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
        // Without Chromium, then runs at once on the caller's thread.
        val cefApp = app ?: return then()
        // Only the INITIALIZED state leads to setCookies; for any other state this callback does
        // not call then.
        cefApp.onInitialization { state ->
            if (state == CefApp.CefAppState.INITIALIZED) setCookies(url, then)
        }
    }

    private fun setCookies(url: String, then: () -> Unit) {
        val manager = CefCookieManager.getGlobalManager() ?: return then()
        val address = Url(url)
        val now = Date()
        // Each pair is set for url with path "/", HttpOnly and no expiry. secure follows the
        // scheme, so an https address gives secure true and an http one gives false.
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
            // then runs inside the flush completion callback and is not posted through onUi.
            override fun onComplete() = then()
        })
    }
}

fun prepareChromium() {
    // On any other OS this returns without doing anything.
    val isLinux = System.getProperty("os.name").lowercase().contains("linux")
    if (!isLinux) return

    // Enables Xlib multithreading before Chromium touches the display.
    runCatching {
        val libX11 = SymbolLookup.libraryLookup("libX11.so.6", Arena.global())
        val xInitThreads = Linker.nativeLinker().downcallHandle(
            libX11.find("XInitThreads").orElseThrow(),
            FunctionDescriptor.of(ValueLayout.JAVA_INT),
        )

        // The int result is ignored, and a failed library lookup, missing symbol or call is only
        // logged.
        xInitThreads.invokeWithArguments()
    }.onFailure { failure -> System.err.println("Chromium: Xlib threads: $failure") }
}

@Composable
fun ChromiumView(
    client: CefClient,
    browser: CefBrowser,
    covered: Boolean,
    focusable: Boolean,
    modifier: Modifier,
) {
    // The panel is built once per browser, so focusable is read only when it is created, and later
    // changes take effect only with a new browser.
    val panel = remember(browser) {
        JPanel(BorderLayout()).apply {
            browser.uiComponent.isFocusable = focusable
            add(browser.uiComponent, BorderLayout.CENTER)
        }
    }

    // When the browser changes or the view leaves composition, the browser is force-closed and its
    // client disposed, so neither can be used again afterwards.
    DisposableEffect(browser) {
        onDispose {
            browser.close(true)
            client.dispose()
        }
    }

    Box(modifier) {
        // When covered, the panel is shrunk to zero size rather than removed, so the same browser
        // stays attached.
        SwingPanel(
            factory = { panel },
            modifier = if (covered) Modifier.size(0.dp) else Modifier.fillMaxSize(),
        )
    }
}

/**
 * The last argument is JCEF's isTransparent flag, so windowed browsers are opaque.
 */
fun CefClient.windowed(url: String): CefBrowser = createBrowser(url, CefRendering.DEFAULT, false)

fun onUi(run: () -> Unit) = SwingUtilities.invokeLater(run)

fun CefClient.onMainFrameLoad(loaded: (CefBrowser) -> Unit) {
    addLoadHandler(object : CefLoadHandlerAdapter() {
        override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
            // Loads in subframes are ignored, and the callback runs on the Swing event thread.
            if (frame.isMain) onUi { loaded(browser) }
        }
    })
}

fun CefClient.stayOn(host: String) {
    // Returning true cancels the navigation. A main-frame https link to another host returns true
    // and opens the URL; a same-host link or a mailto link returns false and proceeds.
    addRequestHandler(object : CefRequestHandlerAdapter() {
        // Unparseable URLs are cancelled; main-frame web links to other hosts open externally.
        override fun onBeforeBrowse(
            browser: CefBrowser,
            frame: CefFrame,
            request: CefRequest,
            userGesture: Boolean,
            isRedirect: Boolean,
        ): Boolean = runCatching { Url(request.url) }.getOrNull()?.let { url ->
            frame.isMain && url.host != host && url.protocol.name in setOf("http", "https")
        }?.also { cancel ->
            if (cancel) onUi { openWindow(request.url) }
        } ?: true
    })
    addLifeSpanHandler(object : CefLifeSpanHandlerAdapter() {
        override fun onBeforePopup(
            browser: CefBrowser,
            frame: CefFrame,
            targetUrl: String?,
            targetFrameName: String?,
        ): Boolean {
            // Every popup is suppressed; a non-null target URL goes to openWindow on the Swing
            // thread.
            targetUrl?.let { url -> onUi { openWindow(url) } }
            return true
        }
    })
}

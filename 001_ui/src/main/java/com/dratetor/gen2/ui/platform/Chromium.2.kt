package com.dratetor.gen2.ui.platform

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import io.ktor.http.Url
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
 * Call before any browser is created. It does nothing off Linux, and a failure is only logged, so
 * startup continues either way.
 */
fun prepareChromium() {
    val isLinux = System.getProperty("os.name").lowercase().contains("linux")
    if (!isLinux) return

    // Enables Xlib multithreading before Chromium touches the display.
    runCatching {
        // The global arena keeps libX11 loaded for the rest of the process.
        val libX11 = SymbolLookup.libraryLookup("libX11.so.6", Arena.global())
        val xInitThreads = Linker.nativeLinker().downcallHandle(
            libX11.find("XInitThreads").orElseThrow(),
            FunctionDescriptor.of(ValueLayout.JAVA_INT),
        )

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
    // The panel is built once per browser, so later changes to focusable do not reach an existing
    // panel.
    val panel = remember(browser) {
        JPanel(BorderLayout()).apply {
            browser.uiComponent.isFocusable = focusable
            add(browser.uiComponent, BorderLayout.CENTER)
        }
    }

    // The browser is closed before the client that created it is disposed.
    DisposableEffect(browser) {
        onDispose {
            browser.close(true)
            client.dispose()
        }
    }

    Box(modifier) {
        // When covered, the panel is shrunk to zero instead of leaving composition, so the browser
        // stays alive while the Swing panel stops painting over the Compose content above it.
        SwingPanel(
            factory = { panel },
            modifier = if (covered) Modifier.size(0.dp) else Modifier.fillMaxSize(),
        )
    }
}

fun CefClient.windowed(url: String): CefBrowser = createBrowser(url, CefRendering.DEFAULT, false)

fun onUi(run: () -> Unit) = SwingUtilities.invokeLater(run)

fun CefClient.onMainFrameLoad(loaded: (CefBrowser) -> Unit) {
    addLoadHandler(object : CefLoadHandlerAdapter() {
        override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
            // Load-end also fires for subframes. The callback runs on the Swing event thread.
            if (frame.isMain) onUi { loaded(browser) }
        }
    })
}

fun CefClient.stayOn(host: String) {
    // Same-host, subframe and non-web navigations return false and proceed.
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
            // Every popup is cancelled. A target URL, when given, opens externally instead.
            targetUrl?.let { url -> onUi { openWindow(url) } }
            return true
        }
    })
}

/*
 * Shows a 3D sphere scene in an embedded Chromium page and links it to Compose state. The lazy
 * page value unpacks the scene script and a host HTML page to disk. SphereSurface builds one
 * browser client per app, and its message router turns page messages (select, expand, created,
 * lost) into callbacks on the UI thread. When the main frame loads, the page is told to create the
 * scene; a "created" message with no error marks the Scene ready, and every composition passes the
 * theme, trail and selection to that Scene. If Chromium or the page is missing, it reports the
 * scene as unavailable and draws an empty Box.
 */
package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

import com.dratetor.gen2.ui.platform.Chromium
import com.dratetor.gen2.ui.platform.ChromiumView
import com.dratetor.gen2.ui.platform.PageCovers
import com.dratetor.gen2.ui.platform.onMainFrameLoad
import com.dratetor.gen2.ui.platform.onUi
import com.dratetor.gen2.ui.platform.windowed

import java.io.File

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefFocusHandler
import org.cef.handler.CefFocusHandlerAdapter
import org.cef.handler.CefMessageRouterHandlerAdapter

// Loaded once: the scene script and its host page are unpacked into a
// per-process temp directory, so the page can load the script by a
// relative path.
private val page: File? by lazy {
    // A missing resource makes the value null, which sends SphereSurface down its unavailable
    // path.
    val script = SphereSurfaceResources::class.java.getResourceAsStream("/botl/sphere.js")
        ?.use { it.readBytes() } ?: return@lazy null
    // The process id in the directory name keeps two running processes from writing over each
    // other's files.
    val directory = File(System.getProperty("java.io.tmpdir"), "rpm-sphere-${ProcessHandle.current().pid()}")
    directory.mkdirs()
    // deleteOnExit deletes in reverse order of registration, so the directory is registered first
    // and removed last, after the two files inside it are gone.
    directory.deleteOnExit()
    File(directory, "sphere.js").apply {
        writeBytes(script)
        deleteOnExit()
    }
    // The apply block returns this File, so index.html becomes the lazy value.
    File(directory, "index.html").apply {
        writeText(PAGE)
        deleteOnExit()
    }
}

// A blank shell: the theme and the scene both cross the bridge.
private const val PAGE = """<!doctype html>
<html><head><meta charset="utf-8"><style>html,body{margin:0;height:100%;overflow:hidden}#host{position:relative;width:100%;height:100%;overflow:hidden}</style></head>
<body><div id="host"></div><script src="sphere.js"></script><script>
var host = document.getElementById('host');
function tell(message) { window.cefQuery({ request: JSON.stringify(message) }); }
host.addEventListener('botl-sphere', function () {
  tell({ kind: host.getAttribute('data-sphere-kind'), ref: host.getAttribute('data-sphere-ref') || '' });
});
window.botlCreate = function (theme, background, reducedMotion) {
  document.body.style.background = background;
  var error = window.botlSphere ? window.botlSphere.create(host, theme, reducedMotion) : 'the 3D scene is not loaded';
  tell({ kind: 'created', error: error });
};
window.botlCall = function (method, arg) { if (window.botlSphere) window.botlSphere.call(host, method, arg); };
</script></body></html>"""

@Composable
internal fun SphereSurface(
    layers: List<SceneLayer>,
    focusId: String,
    selected: NodeRef?,
    theme: SceneTheme,
    camera: SphereCamera,
    onSelect: (NodeRef?) -> Unit,
    onExpand: (NodeRef) -> Unit,
    onUnavailable: (String) -> Unit,
    modifier: Modifier,
) {
    // The client and its effects outlive a single composition, so they read callbacks through
    // updated state and always call the latest lambdas.
    val unavailable by rememberUpdatedState(onUnavailable)
    val app = Chromium.app
    val index = page
    if (app == null || index == null) {
        LaunchedEffect(Unit) { unavailable("its 3D scene could not be loaded") }
        Box(modifier)
        return
    }

    val select by rememberUpdatedState(onSelect)
    val expand by rememberUpdatedState(onExpand)

    // layers.json() returns text, so it is parsed again to embed it as a nested object, giving
    // {"layers":[...],"focusId":"..."} rather than a quoted string.
    val layersJson =
        remember(layers, focusId) { buildJsonObject {
            put("layers", Json.parseToJsonElement(layers.json()))
            put("focusId", focusId)
        }.toString() }
    val themeJson = remember(theme) { theme.json() }
    // No selection is sent as an empty string.
    val selection = selected?.json()?.toString().orEmpty()

    // Holds the latest theme, trail and selection for the page.
    val scene = remember(app) { Scene() }

    // SideEffect runs after each successful composition, so Scene always holds the values from the
    // last one.
    SideEffect {
        scene.want("theme", themeJson)
        scene.want("trail", layersJson)
        scene.want("selection", selection)
    }

    // The client and its bridge are built once per app.
    val client =
        remember(app) {
            // The handlers capture scene and the callbacks once, and botlCreate uses the theme
            // from the composition that built this client.
            app.createClient().apply {
                val router =
                    CefMessageRouter.create().apply {
                        addHandler(object : CefMessageRouterHandlerAdapter() {
                            override fun onQuery(
                                browser: CefBrowser,
                                frame: CefFrame,
                                queryId: Long,
                                request: String,
                                persistent: Boolean,
                                callback: CefQueryCallback,
                            ): Boolean {
                                // The reply is sent before parsing, so malformed requests are
                                // answered too; the page's tell sends no reply handler.
                                callback.success("")
                                // Text that is not a JSON object is dropped but still reported as
                                // handled.
                                val message = runCatching { Json.parseToJsonElement(request) as? JsonObject }.getOrNull() ?: return true
                                val kind = (message["kind"] as? JsonPrimitive)?.contentOrNull
                                // Page messages are handled on the UI thread.
                                onUi {
                                    // Unknown kinds are ignored. The ref is itself JSON text: an
                                    // empty ref on "select" calls select(null) to clear the
                                    // selection, and on "expand" an empty or unparsable ref skips
                                    // the callback.
                                    when (kind) {
                                        "select" -> select((message["ref"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let(::refOf))
                                        "expand" -> (message["ref"] as? JsonPrimitive)?.contentOrNull?.let(::refOf)?.let(expand)
                                        "created" -> {
                                            val error = (message["error"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                                            // The page reports an error such as "the 3D scene is
                                            // not loaded" when sphere.js defined no botlSphere.
                                            if (error.isNotEmpty()) unavailable(error) else scene.ready()
                                        }
                                        "lost" -> unavailable("the graphics card stopped drawing this screen")
                                    }
                                }
                                return true
                            }
                        }, true)
                    }
                addMessageRouter(router)
                // Returning true refuses every focus request from the page.
                addFocusHandler(object : CefFocusHandlerAdapter() {
                    override fun onSetFocus(browser: CefBrowser, source: CefFocusHandler.FocusSource): Boolean = true
                })
                // The loaded browser is stored before botlCreate runs, and reduced motion is
                // passed as the literal false.
                onMainFrameLoad { loaded ->
                    scene.browser = loaded
                    run(loaded, "botlCreate", quoted(themeJson), quoted(theme.background), "false")
                }
            }
        }
    // The page is opened from its file URI so that sphere.js resolves next to index.html.
    val browser = remember(client) { client.windowed(index.toURI().toString()) }

    // send is cleared on dispose so camera commands stop reaching this Scene once the browser
    // leaves composition.
    DisposableEffect(browser) {
        camera.send = { method, arg -> scene.call(method, arg) }
        onDispose { camera.send = null }
    }

    ChromiumView(client, browser, PageCovers.covered, false, modifier)
}

/**
 * Builds a call from literal arguments: run(b, "botlCall", quoted("zoom"), "1") executes
 * botlCall("zoom",1) with the page URL as the script URL.
 */
internal fun run(
    browser: CefBrowser,
    function: String,
    vararg args: String,
) {
    // Arguments are expected to be JavaScript literals already.
    browser.executeJavaScript("$function(${args.joinToString(",")})", browser.url, 0)
}

// A JSON string doubles as a JavaScript string literal.
internal fun quoted(text: String): String = Json.encodeToString(String.serializer(), text)

/**
 * Returns null for text that is not a JSON object or lacks string-like layerId or key;
 * {"layerId":"a","key":"b"} gives NodeRef("a", "b").
 */
private fun refOf(json: String): NodeRef? {
    val obj = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull() ?: return null
    val layerId = (obj["layerId"] as? JsonPrimitive)?.contentOrNull ?: return null
    val key = (obj["key"] as? JsonPrimitive)?.contentOrNull ?: return null
    return NodeRef(layerId, key)
}

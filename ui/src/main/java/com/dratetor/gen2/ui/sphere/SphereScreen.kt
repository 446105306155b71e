package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.platform.reclaimKeyboard
import com.dratetor.gen2.ui.theme.LocalAppTheme
import com.dratetor.gen2.ui.theme.ThemeFont

import org.koin.compose.koinInject

/**
 * The sphere screen: the scene, its toolbar, the roots panel, and the details card, composed for
 * whatever space is there. Wide room gets a side panel and card beside the scene; a cramped
 * constraint gets one pane at a time, so opening a node's details puts them full-width rather
 * than squeezing both into a column too narrow to read.
 */
private val COMPACT_WIDTH = 900.dp
/**
 * SIDE_WIDTH sizes both the panel and the card, so in the wide layout with both open the scene
 * column gets the rest: at exactly 900dp that is 900 − 2 × 340 = 220dp.
 */
private val SIDE_WIDTH = 340.dp

@Composable
fun SphereScreen(sphere: SphereSpec, host: SphereHost) {
    val graphql: GraphQLClient = koinInject()
    val scope = rememberCoroutineScope()
    // The host's access, as sets, so the controller below is rebuilt only when their contents
    // (or its other inputs) change.
    val canSee = host.checkpoints.toSet()
    val canSeeComposites = host.composites.toSet()
    val canSeeTables = host.tables.toSet()
    val controller =
        remember(sphere, canSee, canSeeComposites, canSeeTables, host.tenantCode, host.viewer) {
            SphereController(sphere, graphql, scope, host)
        }
    val camera = remember { SphereCamera() }
    var webglUnavailable by remember { mutableStateOf<String?>(null) }
    // A focused text field (the list filter) owns the keyboard, so the scene's keys — Enter to
    // open, Esc to step back, the arrows to move — must stand down for it:
    var typing by remember { mutableStateOf(false) }
    // Keep the scene focused after the clicks that move it. Choosing an item from the roots list
    // or an edge's expand arrow leaves focus there, and the scene's keys (Esc to close the card)
    // would fall dead until the user clicks the canvas. Requesting focus when the scene's own
    // state changes keeps the keys alive no matter where the click landed.
    val focus = remember { FocusRequester() }
    val trail = controller.trail
    // Runs on first composition and again whenever the trail, the selection or the detailed node
    // changes. It is skipped while the filter field is being typed into.
    LaunchedEffect(trail, controller.selected, controller.details?.ref) {
        // requestFocus throws if the requester isn't attached yet, which can happen on the first
        // run of this effect.
        if (!typing) runCatching { focus.requestFocus() }
    }

    // Everything below reads the CURRENT layer, so it is selected once:
    val focused = controller.focus
    // Shown sets and the scene derive from the trail and its shown sets — memoized, so selection
    // (which changes neither) doesn't rebuild them.
    val showns = remember(trail) { trail.associate { layer -> layer.id to shownNodes(layer) } }
    val scene = remember(trail, showns) { sceneLayers(trail, showns) }
    val theme = sceneTheme()
    val dark = theme.dark

    // Selecting or expanding from the scene hands the keyboard and focus back to it.
    val select: (NodeRef?) -> Unit = remember(controller) {
        {
            controller.select(it)
            reclaimKeyboard()
            runCatching { focus.requestFocus() }
        }
    }
    val expandNode: (NodeRef) -> Unit = remember(controller) {
        { ref: NodeRef ->
            controller.expand(ref)
            reclaimKeyboard()
            runCatching { focus.requestFocus() }
        }
    }
    // Picking from the list selects the node and turns the camera to it.
    val showItem: (NodeRef) -> Unit = remember(controller, camera) {
        {
            // No focus request here: the selection change re-triggers the effect above, and that
            // effect respects typing.
            controller.select(it)
            camera.reveal(it)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .focusRequester(focus)
            .focusable()
            // Enter expands the selection, Esc steps back, and the arrows move through the
            // list. Disabled while a field is being typed into.
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown ||
                    event.isCtrlPressed || event.isAltPressed || event.isMetaPressed ||
                    typing
                ) {
                    return@onKeyEvent false
                }
                when (event.key) {
                    Key.Escape -> controller.stepBack()
                    // With nothing selected this returns false and the key keeps travelling to
                    // other handlers.
                    Key.Enter, Key.NumPadEnter -> controller.selected?.let { controller.expand(it); true } ?: false
                    // A null from move means there was nowhere to go, so the key is reported
                    // unhandled.
                    Key.DirectionDown -> controller.move(1)?.also { camera.reveal(it) } != null
                    Key.DirectionUp -> controller.move(-1)?.also { camera.reveal(it) } != null
                    else -> false
                }
            },
    ) {
        val compact = maxWidth < COMPACT_WIDTH
        // Keyed on compact, so crossing the threshold discards the user's toggle and starts again:
        // closed when compact, open when wide.
        val panelOpenState = remember(compact) { mutableStateOf(!compact) }
        var panelOpen by panelOpenState
        val details = controller.details
        // The freshest copy of the selected node, falling back to the one the details hold.
        val detailsNode = details?.let { controller.nodeOf(it.ref)?.second ?: it.node }

        val sceneBody: @Composable (Modifier) -> Unit = {
            Box(it) {
                val why = webglUnavailable
                if (why == null) {
                    SphereSurface(
                        layers = scene,
                        focusId = focused.id,
                        selected = controller.selected,
                        theme = theme,
                        camera = camera,
                        onSelect = select,
                        onExpand = expandNode,
                        onUnavailable = remember { { webglUnavailable = it } },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Box(Modifier.widthIn(max = 480.dp)) {
                            Alert(
                                "This browser cannot draw the sphere ($why). The list beside it " +
                                    "still shows every node, and opens them the same way.",
                                AlertKind.WARNING,
                            )
                        }
                    }
                }
            }
        }
        val panel: @Composable (Modifier) -> Unit = {
            // The panel's handlers are remembered, so they keep their identity across
            // recompositions and a stable panel can skip its body.
            val panelShown = showns.getValue(focused.id)
            val onUpdate = remember(controller, focused) { { change: (LayerState) -> LayerState -> controller.update(focused.id, change) } }
            val onExpdandNode = remember(controller) { { node: NodeRef -> controller.expand(node) } }
            val onTyping = remember { { t: Boolean -> typing = t } }
            SpherePanel(
                sphere = sphere,
                layer = focused,
                shown = panelShown,
                selected = controller.selected,
                dark = dark,
                moreAvailable = controller.moreAvailable,
                noTables = controller.noTables,
                onUpdateLayer = onUpdate,
                onShowItem = showItem,
                onExpandNode = onExpdandNode,
                onTypingChange = onTyping,
                modifier = it,
            )
        }
        val card: @Composable (Modifier) -> Unit = {
            if (details != null && detailsNode != null) {
                val onExpandDetails = remember(controller, details) { { controller.expand(details.ref) } }
                // Keyed on detailsNode so the click reads the pid of the freshest node copy.
                val onOpenDetails = remember(detailsNode, host) {
                    {
                        val pid = detailsNode.pid
                        if (pid != null) host.openRow(detailsNode.entity, pid)
                    }
                }
                val onCloseDetails = remember(controller) { { controller.select(null) } }
                DetailsCard(
                    sphere = sphere,
                    details = details,
                    node = detailsNode,
                    dark = dark,
                    canExpand = detailsNode.expandable && !(details.ref.key == "#hub" && details.ref.layerId == focused.id),
                    canOpen = detailsNode.kind == NodeKind.ROW && detailsNode.pid != null && host.canOpenRow(detailsNode.entity),
                    onExpand = onExpandDetails,
                    onOpen = onOpenDetails,
                    onClose = onCloseDetails,
                    modifier = it,
                )
            }
        }

        Column(Modifier.fillMaxSize()) {
            // The toolbar's handlers are remembered too, so the toolbar doesn't get fresh
            // lambdas on every recomposition of the scene.
            val onFilter = remember(controller) { controller::walkBack }
            val onZoom = remember(camera) { camera::zoom }
            val onReset = remember(camera) { camera::resetView }
            // Keyed on panelOpenState because that state object is replaced whenever compact
            // flips, and the toggle must write to the live one.
            val togglePanel = remember(panelOpenState) { { panelOpen = !panelOpen } }
            SphereToolbar(sphere, trail, dark, compact, panelOpen, onFilter, onZoom, onReset, togglePanel)
            if (compact) {
                // Scene and pane each take weight 1f, so an open pane splits the height evenly
                // with the scene.
                sceneBody(Modifier.fillMaxWidth().weight(1f))
                // One pane at a time: an open card takes the room, and it has priority over
                // the panel.
                if (details != null) {
                    card(Modifier.fillMaxWidth().weight(1f).padding(8.dp))
                } else if (panelOpen) {
                    panel(Modifier.fillMaxWidth().weight(1f).padding(8.dp))
                }
            } else {
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    if (panelOpen) {
                        panel(Modifier.width(SIDE_WIDTH).fillMaxHeight().padding(start = 12.dp, bottom = 12.dp))
                    }
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        sceneBody(Modifier.fillMaxWidth().weight(1f))
                        Text(
                            "Drag to turn · Scroll to zoom · Click a node for its details · " +
                                "Double-click to open it · Esc steps back",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp),
                        )
                    }
                    if (details != null) {
                        card(Modifier.width(SIDE_WIDTH).fillMaxHeight().padding(end = 12.dp, bottom = 12.dp))
                    }
                }
            }
        }
    }
}

/**
 * The scene's colors and font stack, taken from the app's current theme.
 */
@Composable
private fun sceneTheme(): SceneTheme {
    val scheme = MaterialTheme.colorScheme
    val tokens = LocalAppTheme.current.tokens
    // Remembered so the scene gets the same SceneTheme instance until the colors or tokens change.
    return remember(scheme, tokens) {
        SceneTheme(
            dark = tokens.dark,
            background = scheme.background.hex(),
            text = scheme.onBackground.hex(),
            muted = scheme.onSurfaceVariant.hex(),
            accent = scheme.primary.hex(),
            accent2 = scheme.secondary.hex(),
            font = when (tokens.font) {
                // Each named font ends in ", " so it joins the fallback list as valid CSS. SYSTEM
                // adds nothing, so the list starts at system-ui.
                ThemeFont.SYSTEM -> ""
                ThemeFont.JETBRAINS_MONO -> "'JetBrains Mono', "
                ThemeFont.PLUS_JAKARTA_SANS -> "'Plus Jakarta Sans', "
                ThemeFont.DM_SANS -> "'DM Sans', "
                ThemeFont.NUNITO -> "Nunito, "
            } + "system-ui, -apple-system, 'Segoe UI', Roboto, sans-serif",
        )
    }
}

/** A Compose color as a `#rrggbb` string. */
fun Color.hex(): String =
    "#${(toArgb() and 0xFFFFFF).toString(16).padStart(6, '0')}"

/**
 * A `#rrggbb` string as an opaque Compose color; gray when it doesn't parse.
 */
fun colorOf(hex: String): Color {
    // No length check: "#336699" gives 0xFF336699. Short "#fff" is read as 0x000FFF, not expanded.
    // An eight-digit value keeps its low 24 bits of colour because alpha is forced opaque. Any
    // non-hex character gives gray.
    val rgb = hex.removePrefix("#").toLongOrNull(16)
    return rgb?.let { Color(0xFF000000L or it) } ?: Color.Gray
}

/**
 * A flat surface: shape, tone, and a hairline border.
 */
@Composable
fun Glass(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

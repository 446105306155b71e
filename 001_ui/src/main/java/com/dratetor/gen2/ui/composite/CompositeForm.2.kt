package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.crud.smallWidth
import com.dratetor.gen2.ui.crud.windowWidth

@Composable
@Suppress("LongParameterList")
private fun NodeSection(
    form: Form,
    node: NodeSpec,
    parent: NodeSpec?,
    flat: Boolean,
) {
    val controller = form.controller
    val state = form.state
    val tree = state.tree
    val isRoot = node.path.isEmpty()
    val linkedId = tree.linkedId(node.path)
    // The root is always edited in place. Only other nodes take their mode from the tree's modes
    // and linked id.
    val mode = if (isRoot) {
        NodeMode.EDIT
    } else {
        effectiveMode(
            node,
            tree.modes,
            linkedId,
        )
    }
    // The node's editable row, only when it belongs to the linked id.
    val selected = if (isRoot) state.rows[""] else state.rows[node.path]?.takeIf { it.pid() == linkedId }
    val isGlass = node.presentation == Presentation.EXPANDED
    // A path with no populated entry compares as "", which also matches an empty linked id. So
    // hydrated alone can be true with nothing linked, and selectedReady checks linkedId as well.
    val hydrated = (state.populated[node.path] ?: "") == linkedId
    val selectedReady = mode == NodeMode.CREATE || (
        linkedId.isNotEmpty() && hydrated
        )
    val starts = startsRow(node, linkedId)
    // Glass only opens for editing once the linked row has been populated.
    val disabled = form.locked || node.viewOnly || (isGlass && !selectedReady)
    // Sealing applies only once a root id exists, so a form with an empty root id can still swap
    // rows.
    val setLock = node.lockOnEdit && state.rootId.isNotEmpty()
    // Keyed by path, so each node keeps its own dialog state.
    val openState = remember(node.path) { mutableStateOf(false) }

    // The node's own inputs. `hasBody` says whether there is anything to show for the node itself.
    val fields: @Composable () -> Unit = {
        fieldsContent(form, node, disabled, starts, isRoot, state, linkedId, mode)
    }
    val hasBody = node.fields.isNotEmpty() || node.gaps.isNotEmpty() ||
        node.component != null
    val body: @Composable () -> Unit = { bodyContent(node, controller, isRoot, state, linkedId, disabled, fields) }
    // Children render flat inside a glass node, or inside a flat INLINE node.
    val nestedFlat = isGlass || (flat && node.presentation == Presentation.INLINE)
    val children: @Composable () -> Unit = { childrenContent(node, form, nestedFlat) }
    // Collections belong to the root id at the root and to the linked id elsewhere.
    val ownerId = if (isRoot) state.rootId else linkedId
    val collections: @Composable () -> Unit = {
        collectionsContent(node, controller, ownerId, disabled, state, form)
    }
    // True when at least one child is marked as a collection. The flat and non-root layouts use it
    // to decide whether to render collections.
    val hasCollections = node.children.any { it.collection }
    val invalid = controller.failedIn(node, state)
    when (node.presentation) {
        Presentation.TABLE, Presentation.LINKS, Presentation.INLINE,
        Presentation.LINES,
        -> {
            if (flat) {
                // Flat: no own container, just stack the body, children and any collections in one column.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (hasBody) body()
                    children()
                    if (hasCollections) Column { collections() }
                }
            } else {
                // Own container. Only the root panel carries the node heading.
                if (isRoot) {
                    Column {
                        SectionPanel(node, invalid, node.heading) { headedBody(body) }
                        children()
                        collections()
                    }
                } else {
                    // Non-root: body, children and collections in one panel.
                    SectionPanel(node, invalid) { unheadedBody(body, node, hasCollections, children, collections) }
                }
            }
        }
        else -> {
            // A single linked row: a summary with a picker dialog, or a glass view when expanded.
            val linked = state.tree.linked[node.path]
            // Prefer the editable row's label, then the linked entry's, else an empty summary.
            val rawSummary = if (selected != null) {
                selected.rowLabel(node.displayFields)
            } else if (linked != null && linked.isNotEmpty()) {
                linked.rowLabel(node.displayFields)
            } else {
                ""
            }
            // Show the loading text only while the row is being read and no summary is available.
            val summary = if (node.path in state.reading && rawSummary.isEmpty())
                "Loading…" else rawSummary
            // Only a non-empty label from the editable row serves as a key. Labels taken from the
            // linked entry give null.
            val summaryKey = if (selected != null && rawSummary.isNotEmpty()) rawSummary else null
            // Picking another row is off while the form is locked or the node is sealed.
            val swapLocked = form.locked || setLock
            // Keyed on openState, so the same callback is kept across recompositions.
            val open: () -> Unit = remember(openState) { { openState.value = true } }
            val dialog: @Composable () -> Unit = { dialogContent(openState, form, node, mode, selected, linked, controller, body, children) }
            // Windows at least smallWidth wide get a fixed 360dp box. Narrower ones use the full
            // width.
            val boxWidth = if (windowWidth() >= smallWidth) {
                Modifier.width(360.dp)
            } else {
                Modifier.fillMaxWidth()
            }
            if (isGlass) {
                val note2 = when {
                    mode == NodeMode.CREATE -> "A new ${node.entityLabel} will be created when this form is saved."
                    // In edit mode the glass note stays hidden until the linked row has been
                    // populated.
                    mode == NodeMode.EDIT && selectedReady -> "Edits apply to this ${node.entityLabel} everywhere it is used, not just here."
                    else -> null
                }
                val glassPath = glassPathOf(node)
                val g = glassPath?.let { Glass(it, node, swapLocked, open) }
                val glassContent: @Composable () -> Unit = {
                    glassContent(g, node, dialog, note2, hasBody, body, children, hasCollections, form, summary, linkedId, summaryKey, swapLocked, open, boxWidth, mode, collections)
                }
                // A flat node already sits inside a parent panel, so it takes no panel of its own.
                if (flat) glassContent() else SectionPanel(node, invalid) { expandedContent(glassContent) }
            } else {
                val notePlain = when {
                    // The plain create note shows only while no row is linked. The edit note shows
                    // whether or not the row is populated.
                    mode == NodeMode.CREATE && linkedId.isEmpty() ->
                        "A new ${node.entityLabel} will be created when this form is saved."
                    mode == NodeMode.EDIT -> "Edits apply to this ${node.entityLabel} everywhere it is used."
                    else -> null
                }
                val plainContent: @Composable () -> Unit = {
                    summaryContent(dialog, form, node, summary, linkedId, summaryKey, swapLocked, open, notePlain, hasCollections, collections)
                }
                // Same flat-vs-panel rule as for the glass view.
                if (flat) plainContent() else SectionPanel(node, invalid) { summaryPanel(plainContent) }
            }
        }
    }
}

private fun reportRowId(
    controller: CompositeFormController,
    path: String,
    rootId: String,
): String {
    if (path.isEmpty()) return rootId
    val s = controller.uiState.value
    val coalesce: String = s.tree.linkedId(path).ifEmpty { s.rows[path]?.pid() ?: "" }
    return coalesce
}

// Path of the node's first glass field, searching INLINE children depth-first; null if there is none.
private fun glassPathOf(node: NodeSpec): String? {
    node.fields.firstOrNull { it.glass }?.let { return it.path }
    for (child in node.treeChildren) {
        if (child.presentation != Presentation.INLINE) continue
        // The first INLINE child that holds a glass field wins. A child without one falls through
        // to its next sibling, and children that are not INLINE are never searched.
        return glassPathOf(child) ?: continue
    }
    return null
}

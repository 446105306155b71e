package com.dratetor.gen2.ui.sphere

internal var remembered: Pair<String, List<LayerState>>? = null

private var counter = 0

/**
 * The counter only grows, so ids never repeat; the first is layer-1.
 */
internal fun layerId() = "layer-${++counter}"  // stable unique id (not a shuffling index)

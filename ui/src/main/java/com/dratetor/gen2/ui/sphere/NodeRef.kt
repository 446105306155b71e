/*
 * Identifies a node by a layer id plus a key; data-class equality compares both.
 */
package com.dratetor.gen2.ui.sphere

data class NodeRef(val layerId: String, val key: String)

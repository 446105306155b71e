/*
 * Three node kinds, each carrying a lowercase scene name string.
 */
package com.dratetor.gen2.ui.sphere

enum class NodeKind(val scene: String) { TENANT("tenant"), TABLE("table"), ROW("row") }

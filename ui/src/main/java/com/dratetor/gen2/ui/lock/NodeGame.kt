/*
 * Defines the three games, each holding a key, a title, a node colour, a one-line blurb and longer
 * how-to-play text.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.ui.graphics.Color

/** The three games on offer. */
enum class NodeGame(val key: String, val title: String, val node: Color, val blurb: String, val how: String) {
    /**
     * Tiles turn clockwise on a tap and back on right-click or Shift+Enter.
     */
    LINK(
        "link", "Link", Color(0xFF6366F1),
        "Turn the tiles until every node is wired to the hub.",
        "Tap a tile to turn it clockwise. Right-click, or Shift+Enter, turns it back. " +
            "Wire every node to the big hub, with no loose ends.",
    ),
    /**
     * Solved once no two links cross.
     */
    UNTANGLE(
        "untangle", "Untangle", Color(0xFFA855F7),
        "Drag the nodes until no two links cross.",
        "Drag the nodes until no two links cross. A link lights up once nothing crosses it.",
    ),
    /**
     * Played against the computer, and closing a square earns another turn.
     */
    DOTS(
        "dots", "Dots & Links", Color(0xFFD946EF),
        "Close more squares than the computer does.",
        "Take turns linking two neighbouring dots. Close a square to claim it, then go again. " +
            "Most squares wins.",
    ),
}

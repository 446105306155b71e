package com.dratetor.gen2.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Per-theme chrome palette driving the app's surfaces (top bar, drawer, navigation items…).
 *
 * Per-theme variations:
 *  - [selectedBold]   selected labels drawn in a heavier weight
 *  - [appNameBold]    top-bar app name drawn in a heavier weight
 *  - [pillItems]      rail/drawer items wrapped in rounded pills
 *  - [subheaderCaps]  subheaders in uppercase
 *  - [sectionTint]    section-header tint
 *  - [drawerEdge]     optional right-edge border on the drawer
 *  - [appBarLine]     optional line under the top bar
 */
data class ThemeChrome(
    /** Top bar fill. */
    val appBar: Brush,
    /** Top bar text + icon color. */
    val onAppBar: Color,
    /** Optional line under the top bar. */
    val appBarLine: Brush? = null,
    /** Top-bar app name drawn bold. */
    val appNameBold: Boolean = false,

    /** Icon-button surface inside top bar. */
    val barChip: Color,
    /** Icon-button foreground inside top bar. */
    val onBarChip: Color,

    /** Navigation drawer surface. */
    val drawer: Color,
    val onDrawer: Color,
    /** Optional right-edge border of the drawer; null for none. */
    val drawerEdge: Color? = null,

    /** Rail/drawer items drawn as rounded pills. */
    val pillItems: Boolean = false,

    /** Selected rail/drawer item background (rendered as a brush so gradients work). */
    val selected: Brush,
    val onSelected: Color,
    /** Selected-label weight bump. */
    val selectedBold: Boolean = false,

    /** Section-header tint. */
    val sectionTint: Color,
    /** Drawer subheader in uppercase. */
    val subheaderCaps: Boolean = false,
    /** Subheader text color. */
    val subheaderColor: Color,

    /** Top-bar / tab-bar sliding indicator brush. */
    val tabIndicator: Brush,

    /**
     * Soft corner light gradients rendered on top of the page background.
     * Empty list = no overlay.
     */
    val lights: List<PageLight> = emptyList(),

    /**
     * Whether `Button` uses an all-caps label (true) or keeps
     * the natural case (false).
     */
    val buttonCaps: Boolean = true,
)

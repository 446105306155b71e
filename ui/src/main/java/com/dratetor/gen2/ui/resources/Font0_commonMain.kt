/*
 * Declares four fonts, each loaded lazily from one WOFF2 file under the MD folder. The collector
 * copies them into a caller's map under their bare names. Res.allFontResources calls it once to
 * build its lookup table, and that call forces each font's lazy initializer.
 */
@file:OptIn(InternalResourceApi::class)

package com.dratetor.gen2.ui.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix is private to each file, so it must match the drawable file's copy and the literal
 * in Res for all paths to reach the same folder.
 */
private const val MD = "composeResources/com.dratetor.gen2.ui.resources/"

@ResourceContentHash(-1398140993)
internal val Res.font.dm_sans: FontResource by lazy {
  // The empty qualifier set means this single file serves every configuration.
  FontResource("font:dm_sans", setOf(
      ResourceItem(setOf(), "${MD}font/dm_sans.woff2", -1, -1),
    ))
}

@ResourceContentHash(-1151849907)
internal val Res.font.jetbrains_mono: FontResource by lazy {
  FontResource("font:jetbrains_mono", setOf(
      ResourceItem(setOf(), "${MD}font/jetbrains_mono.woff2", -1, -1),
    ))
}

@ResourceContentHash(1961504097)
internal val Res.font.nunito: FontResource by lazy {
  FontResource("font:nunito", setOf(
      ResourceItem(setOf(), "${MD}font/nunito.woff2", -1, -1),
    ))
}

@ResourceContentHash(-20159020)
internal val Res.font.plus_jakarta_sans: FontResource by lazy {
  FontResource("font:plus_jakarta_sans", setOf(
      ResourceItem(setOf(), "${MD}font/plus_jakarta_sans.woff2", -1, -1),
    ))
}

/**
 * Fills the given map in place and returns nothing.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("dm_sans", Res.font.dm_sans)
  map.put("jetbrains_mono", Res.font.jetbrains_mono)
  map.put("nunito", Res.font.nunito)
  map.put("plus_jakarta_sans", Res.font.plus_jakarta_sans)
}

/*
 * Declares the two drawables, each backed by a single PNG under the MD folder, and copies both
 * into a map through the collector below.
 */
@file:OptIn(InternalResourceApi::class)

package com.dratetor.gen2.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD = "composeResources/com.dratetor.gen2.ui.resources/"

/**
 * The id carries a "drawable:" prefix, while the collector's map key is the bare name; the object
 * is created once, on first read.
 */
@ResourceContentHash(-1105685671)
internal val Res.drawable.app_logo: DrawableResource by lazy {
      DrawableResource(
    "drawable:app_logo",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/app_logo.png", -1, -1),
    )
  )
}

@ResourceContentHash(1029789177)
internal val Res.drawable.app_name: DrawableResource by lazy {
      DrawableResource(
    "drawable:app_name",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/app_name.png", -1, -1),
    )
  )
}

/**
 * Filled into Res.allDrawableResources; put replaces any earlier entry that has the same key.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("app_logo", Res.drawable.app_logo)
  map.put("app_name", Res.drawable.app_name)
}

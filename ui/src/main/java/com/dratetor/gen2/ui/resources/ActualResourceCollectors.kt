/*
 * Builds a name-to-resource map for each resource kind on Res. The drawable and font maps are
 * filled by the collector functions in this package, while the string, string-array and plural
 * maps stay empty. Each map is built once, on first access, and is then reused.
 */
@file:OptIn(InternalResourceApi::class)

package com.dratetor.gen2.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().apply { _collectCommonMainDrawable0Resources(this) }
}

/**
 * The empty apply leaves this map with no entries, so any lookup here returns null.
 */
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().apply { }
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().apply { }
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply { }
}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().apply { _collectCommonMainFont0Resources(this) }
}

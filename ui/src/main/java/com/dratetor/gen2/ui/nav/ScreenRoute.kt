/*
 * Route that carries only a screen name.
 */
package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

/**
 * The annotation lets kotlinx.serialization generate this route's serializer.
 */
@Serializable
data class ScreenRoute(val name: String)

/*
 * Declares an empty internal singleton object with no members or state.
 */
package com.dratetor.gen2.ui.sphere

internal object SphereSurfaceResources

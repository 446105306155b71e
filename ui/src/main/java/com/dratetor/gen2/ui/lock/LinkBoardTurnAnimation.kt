/*
 * Animates only angles[i] toward targets[i] over 200 ms with fast-out-slow-in easing, and suspends
 * until the animation ends.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun linkBoardTurnAnimation(
    angles: List<Animatable<Float, AnimationVector1D>>,
    i: Int,
    targets: FloatArray,
) {
    angles[i].animateTo(targets[i], tween(200, easing = FastOutSlowInEasing))
}

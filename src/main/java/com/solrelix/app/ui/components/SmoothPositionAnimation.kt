package com.solrelix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Moves [smoothedPosition] to [rawPosition].
 *
 * A change of more than one tab is animated with a tween, and [jumpSpan] holds the rounded start
 * and end positions while it runs. A smaller change snaps straight to the new position.
 */
internal suspend fun animateSmoothedPosition(
    rawPosition: Float,
    smoothedPosition: Animatable<Float, AnimationVector1D>,
    jumpSpan: MutableState<Pair<Int, Int>?>,
) {
    // A gap of more than one tab counts as a jump. For example, 0.4 to 2.0 animates, but 1.2 to
    // 2.0 snaps.
    if (abs(rawPosition - smoothedPosition.value) > 1f) {
        jumpSpan.value = smoothedPosition.value.roundToInt() to rawPosition.roundToInt()
        smoothedPosition.animateTo(rawPosition, tween(durationMillis = 220))
        // Cleared once the tween ends, so the scroll target follows the live position again.
        jumpSpan.value = null
    } else {
        jumpSpan.value = null
        smoothedPosition.snapTo(rawPosition)
    }
}

package com.solrelix.app.ui.components

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.math.roundToInt

/**
 * Places the indicator. It is centred on the tracked position when there is one, and on the
 * settled centre otherwise, and lifted by the bottom inset.
 */
internal class IndicatorOffset(
    private val trackedPosition: (() -> Float)?,
    private val settledCenter: Animatable<Float, AnimationVector1D>,
    private val centerAt: (Float) -> Float,
) : (Density) -> IntOffset {

    override fun invoke(density: Density): IntOffset = with(density) {
        // With no tracked position, the animated settled centre is used instead.
        val offsetX = if (trackedPosition == null) {
            settledCenter.value
        } else {
            centerAt(trackedPosition.invoke())
        }
        // x moves left by half the indicator width to centre it on offsetX. A negative y lifts it
        // by the bottom inset.
        IntOffset(
            x = (offsetX - INDICATOR_WIDTH.toPx() / 2f).roundToInt(),
            y = -INDICATOR_BOTTOM_INSET.roundToPx(),
        )
    }
}

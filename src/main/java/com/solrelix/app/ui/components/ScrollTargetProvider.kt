package com.solrelix.app.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

/**
 * Produces the scroll offset that centres the tracked position in the viewport, clamped to the
 * bar's scrollable range. While a jump span is active, the target is held on its destination.
 */
internal class ScrollTargetProvider(
    private val trackedPosition: () -> Float,
    private val density: Density,
    private val centerAt: (Float) -> Float,
    private val scrollState: ScrollState,
    private val jumpSpan: MutableState<Pair<Int, Int>?>,
    private val viewportWidth: Dp,
) : () -> Int {

    override fun invoke(): Int {
        // During a jump the destination tab is used, so the bar scrolls toward it instead of
        // following the tween.
        val position = jumpSpan.value?.second?.toFloat() ?: trackedPosition()
        val viewportWidthPx = with(density) { viewportWidth.toPx() }
        // Example: a centre of 500 px in a 300 px viewport gives 350, which is then clamped to
        // 0..maxValue.
        return (centerAt(position) - viewportWidthPx / 2f)
            .roundToInt()
            .coerceIn(0, scrollState.maxValue)
    }
}

/*
 * Builds the diagonal gradient for the skeleton shimmer, which fades in to the highlight colour
 * and back out, and keeps the last brush so repeated calls with unchanged dimensions return the
 * same instance.
 */
package com.solrelix.app.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 骨架 shimmer 高光笔刷的尺寸感知缓存：只有 [sweep]/[height] 变化时才重建 Brush，
 * 同尺寸复用同一个 Brush。
 */
internal class ShimmerBrushCache {
    private var width = 0f
    private var height = 0f
    private var brush: Brush? = null

    fun brushFor(sweep: Float, height: Float): Brush {
        val cached = brush
        // Floats are compared exactly, so any tiny change in sweep or height rebuilds the brush.
        if (cached != null && width == sweep && this.height == height) return cached
        val next = Brush.linearGradient(
            colors = listOf(
                ShimmerHighlight.copy(alpha = 0f),
                ShimmerHighlight,
                ShimmerHighlight.copy(alpha = 0f),
            ),
            start = Offset.Zero,
            end = Offset(sweep, height),
        )
        width = sweep
        this.height = height
        brush = next
        return next
    }
}

/*
 * Shared animation presets: tween durations in milliseconds using one easing curve, plus two
 * spring presets. The factories are generic, so any animatable value type can use them.
 */
package com.solrelix.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object Motion {
    const val FAST = 160
    const val NORMAL = 240
    const val SLOW = 360

    /**
     * The control points are (0.2, 0) and (0, 1).
     */
    val emphasized = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    fun <T> quick() = tween<T>(FAST, easing = emphasized)
    fun <T> standard() = tween<T>(NORMAL, easing = emphasized)
    fun <T> bouncy() = spring<T>(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium)
    fun <T> snappy() = spring<T>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)
}

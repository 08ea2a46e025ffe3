package com.solrelix.app.ui.components

/** Reads the current indicator position. */
internal class IndicatorPositionGetter(
    private val indicatorPosition: () -> Float,
) : () -> Float {
    /**
     * Calls the lambda on every read, so callers always get the current position.
     */
    override fun invoke(): Float = indicatorPosition()
}

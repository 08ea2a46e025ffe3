package com.solrelix.app.ui.components

/** Returns the selection fraction of the tab at [index] when read. */
internal class SelectedFractionGetter(
    private val selectedFractionOf: (Int) -> Float,
    private val index: Int,
) : () -> Float {

    /**
     * Looks up the fraction only when called, so it returns the latest value.
     */
    override fun invoke(): Float = selectedFractionOf(index)
}

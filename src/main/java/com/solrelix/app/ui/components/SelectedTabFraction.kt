package com.solrelix.app.ui.components

/** Returns 1 when [index] is the selected tab, 0 otherwise. */
internal class SelectedTabFraction(
    private val selectedIndex: Int,
    private val index: Int,
) : () -> Float {

    /**
     * Only the exact selected index yields 1. There are no values in between.
     */
    override fun invoke(): Float =
        if (selectedIndex == index) 1f else 0f
}

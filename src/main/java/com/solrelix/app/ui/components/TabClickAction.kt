package com.solrelix.app.ui.components

/** Passes a tab's index and value to [onTabClick]. */
internal class TabClickAction(
    private val onTabClick: (Int, String) -> Unit,
    private val index: Int,
    private val value: String,
) : () -> Unit {

    /**
     * The index and value are fixed when the action is built.
     */
    override fun invoke() = onTabClick(index, value)
}

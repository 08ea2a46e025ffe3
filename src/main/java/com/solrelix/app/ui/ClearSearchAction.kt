/*
 * Wraps the action dispatcher as a no-argument callback that sends MainAction.ClearSearch.
 */
package com.solrelix.app.ui

internal class ClearSearchAction(private val onAction: (MainAction) -> Unit) : () -> Unit {
    override fun invoke() = onAction(MainAction.ClearSearch)
}

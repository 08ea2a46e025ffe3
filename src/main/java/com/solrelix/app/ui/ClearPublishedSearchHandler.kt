/*
 * Adapts the action callback into a no-argument function that sends ClearPublishedSearch.
 */
package com.solrelix.app.ui

internal class ClearPublishedSearchHandler(private val onAction: (MainAction) -> Unit) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.ClearPublishedSearch)
    }
}

/*
 * Adapts the action callback into a no-argument function that requests LoadMorePublishedSearch.
 */
package com.solrelix.app.ui

internal class LoadMorePublishedSearchHandler(
    private val onAction: (MainAction) -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.LoadMorePublishedSearch)
    }
}

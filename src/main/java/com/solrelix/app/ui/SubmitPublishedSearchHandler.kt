/*
 * Adapts the action callback into a no-argument function that sends SubmitPublishedSearch.
 */
package com.solrelix.app.ui

internal class SubmitPublishedSearchHandler(private val onAction: (MainAction) -> Unit) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.SubmitPublishedSearch)
    }
}

/*
 * Passes the chosen tab name, unchanged, as a PublishedTabChanged action to the callback.
 */
package com.solrelix.app.ui

internal class PublishedTabChangedHandler(
    private val onAction: (MainAction) -> Unit
) : (String) -> Unit {
    override fun invoke(tab: String) {
        onAction(MainAction.PublishedTabChanged(tab))
    }
}

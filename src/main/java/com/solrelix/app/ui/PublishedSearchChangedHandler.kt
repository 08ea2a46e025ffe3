/*
 * Adapts the action callback into a text listener that wraps each query in PublishedSearchChanged.
 */
package com.solrelix.app.ui

internal class PublishedSearchChangedHandler(private val onAction: (MainAction) -> Unit) : (String) -> Unit {
    override fun invoke(query: String) {
        onAction(MainAction.PublishedSearchChanged(query))
    }
}

/*
 * String callback that wraps each query text in MainAction.SearchChanged and dispatches it.
 */
package com.solrelix.app.ui

internal class SearchChangedAction(private val onAction: (MainAction) -> Unit) : (String) -> Unit {
    override fun invoke(query: String) = onAction(MainAction.SearchChanged(query))
}

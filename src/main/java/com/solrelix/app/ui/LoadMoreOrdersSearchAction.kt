/*
 * A no-argument callback that sends MainAction.LoadMoreOrdersSearch to onAction on every call.
 */
package com.solrelix.app.ui

class LoadMoreOrdersSearchAction(
    private val onAction: (MainAction) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.LoadMoreOrdersSearch)
    }
}

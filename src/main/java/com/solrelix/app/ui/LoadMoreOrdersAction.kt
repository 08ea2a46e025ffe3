/*
 * A no-argument callback that forwards MainAction.LoadMoreOrders to the supplied onAction.
 */
package com.solrelix.app.ui

class LoadMoreOrdersAction(
    private val onAction: (MainAction) -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.LoadMoreOrders)
    }
}

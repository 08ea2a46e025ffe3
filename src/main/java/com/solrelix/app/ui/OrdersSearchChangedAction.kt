/*
 * Forwards each query string unaltered to onAction as MainAction.OrdersSearchChanged.
 */
package com.solrelix.app.ui

class OrdersSearchChangedAction(
    private val onAction: (MainAction) -> Unit,
) : (String) -> Unit {
    override fun invoke(query: String) {
        onAction(MainAction.OrdersSearchChanged(query))
    }
}

/*
 * A no-argument callback that dispatches MainAction.RefreshOrders through onAction.
 */
package com.solrelix.app.ui

class RefreshOrdersAction(
    private val onAction: (MainAction) -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.RefreshOrders)
    }
}

/*
 * Forwards a status string to onAction, unchanged, as MainAction.ReceivedOrderStatusChanged.
 */
package com.solrelix.app.ui

class ReceivedOrderStatusChangedHandler(
    private val onAction: (MainAction) -> Unit
) : (String) -> Unit {
    override fun invoke(status: String) {
        onAction(MainAction.ReceivedOrderStatusChanged(status))
    }
}

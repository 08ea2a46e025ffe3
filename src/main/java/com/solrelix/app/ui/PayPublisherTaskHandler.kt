/*
 * Forwards a task id and a payment method string as a PayPublisherTask action to the callback.
 */
package com.solrelix.app.ui

internal class PayPublisherTaskHandler(
    private val onAction: (MainAction) -> Unit
) : (Int, String) -> Unit {
    override fun invoke(taskId: Int, method: String) {
        onAction(MainAction.PayPublisherTask(taskId, method))
    }
}

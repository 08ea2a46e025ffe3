/*
 * Callback object that turns a task id into a CancelPendingPaymentTask action for onAction.
 */
package com.solrelix.app.ui

internal class PublishedTaskDetailCancelPaymentCallback(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.CancelPendingPaymentTask(taskId))
    }
}

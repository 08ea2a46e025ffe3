/*
 * Callback that sends RefundPublisherTask for the given task id to onAction.
 */
package com.solrelix.app.ui

internal class PublishedTaskDetailRefundCallback(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.RefundPublisherTask(taskId))
    }
}

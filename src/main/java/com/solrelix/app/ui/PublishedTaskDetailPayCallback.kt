/*
 * Callback that forwards a task id and a payment method string as PayPublisherTask.
 */
package com.solrelix.app.ui

internal class PublishedTaskDetailPayCallback(
    private val onAction: (MainAction) -> Unit
) : (Int, String) -> Unit {
    override fun invoke(taskId: Int, method: String) {
        onAction(MainAction.PayPublisherTask(taskId, method))
    }
}

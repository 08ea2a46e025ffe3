/*
 * Turns a task id into a RefundPublisherTask action for the given callback.
 */
package com.solrelix.app.ui

internal class RefundPublisherTaskHandler(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.RefundPublisherTask(taskId))
    }
}

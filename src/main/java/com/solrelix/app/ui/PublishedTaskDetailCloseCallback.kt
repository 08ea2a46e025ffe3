/*
 * Callback object that sends ClosePublisherTask for the given task id.
 */
package com.solrelix.app.ui

internal class PublishedTaskDetailCloseCallback(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.ClosePublisherTask(taskId))
    }
}

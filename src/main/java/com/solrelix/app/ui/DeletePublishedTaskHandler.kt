/*
 * Turns a task id into a DeletePublishedTask action for the given callback.
 */
package com.solrelix.app.ui

internal class DeletePublishedTaskHandler(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.DeletePublishedTask(taskId))
    }
}

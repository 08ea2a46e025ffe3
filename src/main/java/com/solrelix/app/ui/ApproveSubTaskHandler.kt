/*
 * Turns a sub-task id into an ApproveSubTask action for the given callback.
 */
package com.solrelix.app.ui

internal class ApproveSubTaskHandler(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(subTaskId: Int) {
        onAction(MainAction.ApproveSubTask(subTaskId))
    }
}

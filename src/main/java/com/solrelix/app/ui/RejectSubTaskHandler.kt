/*
 * Turns a sub-task id into a RejectSubTask action for the given callback.
 */
package com.solrelix.app.ui

internal class RejectSubTaskHandler(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(subTaskId: Int) {
        onAction(MainAction.RejectSubTask(subTaskId))
    }
}

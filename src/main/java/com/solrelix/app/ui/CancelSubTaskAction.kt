/*
 * Turns a subtask id into MainAction.CancelSubTask and passes it to onAction.
 */
package com.solrelix.app.ui

class CancelSubTaskAction(
    private val onAction: (MainAction) -> Unit,
) : (Int) -> Unit {
    override fun invoke(subTaskId: Int) {
        onAction(MainAction.CancelSubTask(subTaskId))
    }
}

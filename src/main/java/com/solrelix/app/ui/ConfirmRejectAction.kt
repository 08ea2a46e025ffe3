/*
 * Wraps a subtask id in MainAction.ConfirmReject and passes it to onAction.
 */
package com.solrelix.app.ui

class ConfirmRejectAction(
    private val onAction: (MainAction) -> Unit,
) : (Int) -> Unit {
    override fun invoke(subTaskId: Int) {
        onAction(MainAction.ConfirmReject(subTaskId))
    }
}

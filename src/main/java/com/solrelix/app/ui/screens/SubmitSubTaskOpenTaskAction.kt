/*
 * Opens the parent task of an order: it passes the order's task id, not its sub-task id.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.ClaimedSubTaskSummary

private class SubmitSubTaskOpenTaskAction(
    private val onOpenTask: (Int) -> Unit,
    private val order: ClaimedSubTaskSummary,
) : () -> Unit {
    override fun invoke() {
        onOpenTask(order.taskId)
    }
}

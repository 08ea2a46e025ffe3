/*
 * Routes a tap on the claim bar to one of two callbacks, using the claimed flag and task detail
 * captured when the action is built.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.TaskDetail

private class ClaimTaskBarOnClickAction(
    private val isClaimedTask: Boolean,
    private val onOpenOrders: () -> Unit,
    private val onClaimTask: (Int) -> Unit,
    private val detail: TaskDetail,
) : () -> Unit {
    override fun invoke() {
        // An already claimed task opens the orders view instead of claiming it again; otherwise
        // the task's id goes to the claim callback.
        if (isClaimedTask) {
            onOpenOrders()
        } else {
            onClaimTask(detail.taskId)
        }
    }
}

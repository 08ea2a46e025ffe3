/*
 * Builds no-argument callbacks: the class hides the cancel dialog and then asks the action handler
 * to cancel the pending payment for the feedback's task id.
 */
package com.solrelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.solrelix.app.data.model.PublisherTaskSummary
import com.solrelix.app.ui.CreatedTaskFeedback
import com.solrelix.app.ui.MainAction

internal class CancelPendingPaymentAction(
    private val onAction: (MainAction) -> Unit,
    private val feedback: CreatedTaskFeedback,
    private val showCancelDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCancelDialog.value = false
        onAction(MainAction.CancelPendingPaymentTask(feedback.taskId))
    }
}

/**
 * Turns an id-taking callback into a no-argument one bound to this task's id.
 */
internal fun ((Int) -> Unit).onCancelPendingPaymentTask(task: PublisherTaskSummary): () -> Unit = {
    invoke(task.taskId)
}

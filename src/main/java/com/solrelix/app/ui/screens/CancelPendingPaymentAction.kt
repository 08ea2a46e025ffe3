package com.solrelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.solrelix.app.ui.CreatedTaskFeedback
import com.solrelix.app.ui.MainAction

internal class CancelPendingPaymentAction(
    private val onAction: (MainAction) -> Unit,
    private val feedback: CreatedTaskFeedback,
    private val showCancelDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Hides the dialog before dispatching, so it stays closed even if the cancel handler
        // throws.
        showCancelDialog.value = false
        onAction(MainAction.CancelPendingPaymentTask(feedback.taskId))
    }
}

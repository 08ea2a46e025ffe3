package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PublisherTaskSummary

/**
 * This shares its shape with close, refund and delete, so pass the matching callback.
 */
private fun ((Int) -> Unit).onCancelPendingPaymentTask(task: PublisherTaskSummary): () -> Unit = {
    invoke(task.taskId)
}

/*
 * Draws one published-task progress card for each list index. The cancelling flag, the deleting
 * flag and the payment seconds for the task are taken from shared state. Each callback is bound to
 * the task inside remember, keyed on the outer callback and the task, so a new lambda is built
 * only when either changes. The sub-task records and pay callbacks also pass on a string chosen
 * inside the card.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.solrelix.app.data.model.PublisherTaskSummary
import com.solrelix.app.ui.PaymentCountdown
import com.solrelix.app.ui.secondsFor

internal class PublisherTaskItemContent(
    private val items: List<PublisherTaskSummary>,
    private val cancellingPendingPaymentTaskId: Int?,
    private val deletingTaskIds: Set<Int>,
    private val paymentCountdown: PaymentCountdown?,
    private val onOpenTask: (PublisherTaskSummary) -> Unit,
    private val onOpenSubTaskRecords: (Int, String) -> Unit,
    private val onCloseTask: (PublisherTaskSummary) -> Unit,
    private val onCancelPendingPaymentTask: (PublisherTaskSummary) -> Unit,
    private val onPayTask: (PublisherTaskSummary, String) -> Unit,
    private val onRefundTask: (PublisherTaskSummary) -> Unit,
    private val onDeleteTask: (PublisherTaskSummary) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        val taskId = task.taskId
        // The card shows as cancelling only when the cancelling id is set and equals this task's
        // id, so a null id marks no card as cancelling.
        PublishedTaskProgressCard(task, cancellingPendingPaymentTaskId != null && cancellingPendingPaymentTaskId == taskId, task.taskId in deletingTaskIds, secondsFor(paymentCountdown, task.taskId, task.paymentRemainingSeconds), remember(onOpenTask, task) { { onOpenTask(task) } }, remember(onOpenSubTaskRecords, task) { { status: String -> onOpenSubTaskRecords(task.taskId, status) } }, remember(onCloseTask, task) { { onCloseTask(task) } }, remember(onCancelPendingPaymentTask, task) { { onCancelPendingPaymentTask(task) } }, remember(onPayTask, task) { { payMethod: String -> onPayTask(task, payMethod) } }, remember(onRefundTask, task) { { onRefundTask(task) } }, remember(onDeleteTask, task) { { onDeleteTask(task) } })
    }
}

package com.solrelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solrelix.app.data.model.PublisherTaskSummary
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.secondsFor

// Row content for one task in the published-task search list.
class PublishedSearchTaskItem(
    private val items: List<PublisherTaskSummary>,
    private val state: MainUiState,
    private val onOpenTask: (PublisherTaskSummary) -> Unit,
    private val onOpenSubTaskRecords: (PublisherTaskSummary, Int?) -> Unit,
    private val onCloseTask: (PublisherTaskSummary) -> Unit,
    private val onCancelPendingPaymentTask: (PublisherTaskSummary) -> Unit,
    private val onPayTask: (PublisherTaskSummary, Int) -> Unit,
    private val onRefundTask: (PublisherTaskSummary) -> Unit,
    private val onDeleteTask: (PublisherTaskSummary) -> Unit,
) {
    /**
     * scope is unused; index must be within items, or items[index] throws.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // Each action wrapper is remembered with the callback and the task as keys, so a new one
        // is built only when either key changes; otherwise the card gets the same instance on
        // recomposition.
        PublishedTaskProgressCard(
            task = task,
            cancellingPendingPayment = state.cancellingPendingPaymentTaskId == task.taskId,
            deleting = task.taskId in state.deletingPublishedTaskIds,
            paymentRemainingSeconds = secondsFor(state.paymentCountdown, task.taskId, task.paymentRemainingSeconds),
            onOpenTask = remember(onOpenTask, task) { OpenTaskAction(onOpenTask, task) },
            onOpenSubTaskRecords = remember(onOpenSubTaskRecords, task) { OpenSubTaskRecordsAction(onOpenSubTaskRecords, task) },
            onCloseTask = remember(onCloseTask, task) { CloseTaskAction(onCloseTask, task) },
            onCancelPendingPayment = remember(onCancelPendingPaymentTask, task) { CancelPendingPaymentAction(onCancelPendingPaymentTask, task) },
            onPayTask = remember(onPayTask, task) { PayTaskAction(onPayTask, task) },
            onRefundTask = remember(onRefundTask, task) { RefundTaskAction(onRefundTask, task) },
            onDeleteTask = remember(onDeleteTask, task) { DeleteTaskAction(onDeleteTask, task) },
        )
    }
}

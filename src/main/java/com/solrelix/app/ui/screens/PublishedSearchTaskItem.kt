/*
 * Renders one row of the published-task search list: the lazy list calls it with an item scope and
 * an index, and it looks up the task at that index and passes it to PublishedTaskProgressCard. The
 * card's flags and payment countdown come from the shared MainUiState, and each constructor
 * callback is bound to this row's task.
 */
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
    private val onOpenTask: (Int) -> Unit,
    private val onOpenSubTaskRecords: (Int, String) -> Unit,
    private val onCloseTask: (Int) -> Unit,
    private val onCancelPendingPaymentTask: (Int) -> Unit,
    private val onPayTask: (Int, String) -> Unit,
    private val onRefundTask: (Int) -> Unit,
    private val onDeleteTask: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val task = items[index]
        // cancellingPendingPayment is true only for the single task id the state marks as
        // cancelling, while deleting checks a set, so several tasks can be deleting at once. Each
        // handler is built inside remember keyed on its callback and the task, so it is recomputed
        // only when either changes.
        PublishedTaskProgressCard(
            task = task,
            cancellingPendingPayment = state.cancellingPendingPaymentTaskId == task.taskId,
            deleting = task.taskId in state.deletingPublishedTaskIds,
            paymentRemainingSeconds = secondsFor(state.paymentCountdown, task.taskId, task.paymentRemainingSeconds),
            onOpenTask = remember(onOpenTask, task) { onOpenTask.onOpenTask(task) },
            onOpenSubTaskRecords = remember(onOpenSubTaskRecords, task) { onOpenSubTaskRecords.onOpenSubTaskRecords(task) },
            onCloseTask = remember(onCloseTask, task) { onCloseTask.onCloseTask(task) },
            onCancelPendingPayment = remember(onCancelPendingPaymentTask, task) { onCancelPendingPaymentTask.onCancelPendingPaymentTask(task) },
            onPayTask = remember(onPayTask, task) { onPayTask.onPayTask(task) },
            onRefundTask = remember(onRefundTask, task) { onRefundTask.onRefundTask(task) },
            onDeleteTask = remember(onDeleteTask, task) { onDeleteTask.onDeleteTask(task) },
        )
    }
}

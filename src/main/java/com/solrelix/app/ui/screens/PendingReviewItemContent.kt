/*
 * Draws one pending-review card for each list index. The card takes that sub-task's remark,
 * countdown and reviewing flag from maps keyed by sub-task id. Each callback is wrapped in a
 * remembered lambda keyed on the outer callback and the item, so it is rebuilt only when one of
 * them changes.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.solrelix.app.data.model.PendingReviewSubTask
import com.solrelix.app.ui.reviewSecondsFor

internal class PendingReviewItemContent(
    private val items: List<PendingReviewSubTask>,
    private val reviewRemarks: Map<Int, String>,
    private val reviewCountdowns: Map<Int, Long>,
    private val reviewingSubTaskIds: Set<Int>,
    private val onReviewRemarkChanged: (Int, String) -> Unit,
    private val onApproveSubTask: (PendingReviewSubTask) -> Unit,
    private val onRejectSubTask: (PendingReviewSubTask) -> Unit,
    private val onOpenUser: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val subTaskId = item.subTaskId
        // A sub-task with no stored remark shows an empty string. The countdown comes from
        // reviewSecondsFor, which also gets the item's own remaining seconds.
        PendingReviewCard(item, reviewRemarks[subTaskId] ?: "", reviewSecondsFor(reviewCountdowns, subTaskId, item.reviewRemainingSeconds), subTaskId in reviewingSubTaskIds, remember(onReviewRemarkChanged, item) { { value: String -> onReviewRemarkChanged(subTaskId, value) } }, remember(onApproveSubTask, item) { { onApproveSubTask(item) } }, remember(onRejectSubTask, item) { { onRejectSubTask(item) } }, remember(onOpenUser, item) { { onOpenUser(item.claimerUserId) } })
    }
}

/*
 * Reads one task from MainUiState and builds the screen from it: a top bar, then either a loading
 * or not-found placeholder, or a scrolling column of cards. The column has header, description,
 * images, steps, price, progress, amounts, and order with its actions. Buttons never call the
 * screen's callbacks directly. They set the local confirm or choosingPayment state, and the dialog
 * drawn at the end then calls the callback with the task id. The status badge, the confirm and
 * payment dialogs, and the progress counts come from helpers in PublishedTasksScreen, so this
 * screen and the list cards follow the same rules.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.EmptyState
import com.solrelix.app.ui.components.LabelValueRow
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.StatusBadge
import com.solrelix.app.ui.components.TaskDetailBodyText
import com.solrelix.app.ui.components.TaskDetailCard
import com.solrelix.app.ui.components.TaskDetailImageSection
import com.solrelix.app.ui.components.TaskDetailSectionTitle
import com.solrelix.app.ui.components.TaskDetailViewCountBadge
import com.solrelix.app.ui.components.TaskInstructionStepsSection
import com.solrelix.app.ui.components.deadlineDisplay
import com.solrelix.app.ui.components.formatCreatedAt
import com.solrelix.app.ui.components.money
import com.solrelix.app.ui.components.paymentRemainingText
import com.solrelix.app.ui.secondsFor
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.warning

/**
 * The publisher's view of one of their tasks, from selectedPublishedTask: content, steps and
 * images, price, count and deadlines, progress by sub-task status (tapping one calls
 * onViewSubtasks with its status key), amounts, and the order with its payment state.
 *
 * onCloseTask closes the task, onCancelPendingPayment cancels the pending payment, onPay pays with
 * the chosen method and onRefund refunds the remainder, each with the task id. Close, cancel and
 * refund ask for confirmation first. An unended task can be edited (onEdit).
 */
@Composable
fun PublishedTaskDetailScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onEdit: (Int) -> Unit,
    onCloseTask: (Int) -> Unit,
    onCancelPendingPayment: (Int) -> Unit,
    onPay: (Int, String) -> Unit,
    onRefund: (Int) -> Unit,
    onViewSubtasks: (String) -> Unit,
) {
    val task = state.selectedPublishedTask
    // Keyed on the task id, so an open confirmation is dropped when another task is selected. A
    // dialog opened for one task can then never confirm against a different one.
    var confirm by remember(task?.taskId) { mutableStateOf<PublishedTaskConfirm?>(null) }
    // Also keyed on the task id, for the same reason: the payment picker closes when the selected
    // task changes.
    var choosingPayment by remember(task?.taskId) { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().background(surfaceMuted)) {
        BountyTopBar(
            title = "任务详情",
            onBack = onBack,
            actions = {
                if (task != null && !task.isEnded && !task.isCancelled) {
                    IconButton(onClick = { onEdit(task.taskId) }) {
                        Icon(Icons.Rounded.Edit, contentDescription = "编辑任务")
                    }
                }
            },
        )
        // With no task, the loading flag decides between a spinner (the detail is still on its
        // way) and the not-found state (the load has finished with nothing).
        if (task == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (state.isLoadingPublishedTaskDetail) {
                    LoadingFeedback(label = "正在加载任务…")
                } else {
                    EmptyState(title = "未找到该任务")
                }
            }
        } else {
            // Scans every loaded bucket's tasks and takes the first with the same id. It is null
            // when the task is in no loaded list, and only the appeal count at the progress card
            // is read from it.
            val summary = state.publishedTaskBuckets.values.asSequence()
                .flatMap { it.tasks.asSequence() }
                .firstOrNull { it.taskId == task.taskId }
            // Cancelled overrides a pending_payment order status here, just as publisherTaskStatus
            // checks cancelled first. A cancelled task therefore shows no countdown or pay
            // buttons.
            val isPendingPayment = task.orderStatus == PENDING_PAYMENT_ORDER_STATUS && !task.isCancelled
            // Compares ids, so a cancel running for some other task does not disable this screen's
            // buttons.
            val cancelling = state.cancellingPendingPaymentTaskId == task.taskId
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // When a task is already shown and a reload runs, the spinner sits above the old
                // content instead of replacing it.
                if (state.isLoadingPublishedTaskDetail) {
                    LoadingFeedback(modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                TaskDetailCard {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(task.title, modifier = Modifier.weight(1f), color = textPrimary, style = Heading.subject)
                        // The label and tone follow the precedence in publisherTaskStatus:
                        // cancelled, then pending payment, then ended, then claim closed, then
                        // running.
                        val (label, tone) = publisherTaskStatus(task.isCancelled, task.orderStatus, task.isEnded, task.isClaimClosed)
                        StatusBadge(text = label, tone = tone)
                    }
                    // Falls back to the numeric id when the task has no task number.
                    Text("任务编号 ${task.taskNo ?: task.taskId}", color = mist, style = MaterialTheme.typography.bodySmall)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A task with no creation time shows only the view-count badge in this
                        // row.
                        task.createdAt?.let {
                            Text(it.formatCreatedAt(), color = mist, style = MaterialTheme.typography.bodySmall)
                        }
                        TaskDetailViewCountBadge(task.viewCount)
                    }
                }
                TaskDetailCard {
                    TaskDetailSectionTitle(title = "任务说明")
                    TaskDetailBodyText(task.description)
                }
                // The image list wins; the single URL is used only when the list is empty. With
                // neither, the section is not drawn at all.
                val descriptionImages = task.descriptionImageUrls.ifEmpty { listOfNotNull(task.descriptionImageUrl) }
                if (descriptionImages.isNotEmpty()) {
                    TaskDetailImageSection(title = "说明配图", imageUrls = descriptionImages)
                }
                TaskInstructionStepsSection(steps = task.instructionSteps)
                // A blank requirement hides the whole card, not just its text.
                if (task.submitRequirement.isNotBlank()) {
                    TaskDetailCard {
                        TaskDetailSectionTitle(title = "提交要求")
                        TaskDetailBodyText(task.submitRequirement)
                    }
                }
                // Same fallback as the description images: the list first, then the single URL,
                // otherwise no section.
                val requirementImages = task.requirementImageUrls.ifEmpty { listOfNotNull(task.requirementImageUrl) }
                if (requirementImages.isNotEmpty()) {
                    TaskDetailImageSection(title = "要求示例图", imageUrls = requirementImages)
                }
                TaskDetailCard {
                    TaskDetailSectionTitle(title = "价格与时间")
                    LabelValueRow("单价", "¥${task.unitPrice.money()}")
                    LabelValueRow("任务数量", "${task.totalCount} 份")
                    // A missing claim deadline or task deadline shows "--".
                    LabelValueRow("领取截止", task.claimDeadlineAt?.deadlineDisplay() ?: "--")
                    LabelValueRow("任务截止", task.deadlineAt?.deadlineDisplay() ?: "--")
                }
                TaskDetailCard {
                    TaskDetailSectionTitle(title = "完成进度")
                    // For example, claimed 10, pending review 2, approved 5 and ended 1 give 2
                    // pending submit. The appeal count is 0 when summary is null, even if the task
                    // has appeals.
                    val counts = progressStatusCounts(task.progress, summary?.appealCount ?: 0)
                    Text(
                        text = "已领取 ${task.progress.claimedCount} / ${task.totalCount}，剩余 ${task.progress.remainingCount}",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Walks the linked map in insertion order, starting with "all" and ending with
                    // "appealed". Rows with a zero count are kept, and each row passes its own key
                    // to onViewSubtasks.
                    counts.forEach { (status, count) ->
                        val info = publisherSubTaskStatusInfo(status, count)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onViewSubtasks(status) }
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(8.dp).clip(Radius.pillShape).background(info.color))
                            Text(info.title, modifier = Modifier.weight(1f), color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                            Text("${info.count}", color = textPrimary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                TaskDetailCard {
                    TaskDetailSectionTitle(title = "金额")
                    LabelValueRow("任务总额", "¥${task.amounts.totalTaskAmount.money()}")
                    LabelValueRow("平台费", "¥${task.amounts.platformFeeAmount.money()}")
                    LabelValueRow("已支付", "¥${task.amounts.paidAmount.money()}")
                    LabelValueRow("已结算", "¥${task.amounts.settledAmount.money()}")
                    LabelValueRow("已退款", "¥${task.amounts.refundedAmount.money()}")
                    LabelValueRow("可退款", "¥${task.amounts.refundableAmount.money()}")
                }
                TaskDetailCard {
                    TaskDetailSectionTitle(title = "订单与支付")
                    // Cancelled beats pending payment, which beats a paid time. Otherwise the raw
                    // order status is shown, or "--" when it is null.
                    LabelValueRow("订单状态", orderStatusLabel(task.orderStatus, task.isCancelled, task.paidAt))
                    LabelValueRow("订单编号", task.orderNo ?: "--")
                    LabelValueRow("支付方式", paymentMethodLabel(task.paymentMethod))
                    // The payment-time row appears only once paidAt is set.
                    task.paidAt?.let { LabelValueRow("支付时间", shortDateTime(it)) }
                    if (isPendingPayment) {
                        // The seconds come from secondsFor, given the shared countdown state, this
                        // task's id and the task's own remaining seconds.
                        val seconds = secondsFor(state.paymentCountdown, task.taskId, task.paymentRemainingSeconds)
                        Text(
                            text = "支付剩余 ${paymentRemainingText(seconds)}",
                            color = warning,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            // Disabled only while this task's cancel is in flight, and its label
                            // switches to show the cancel running.
                            BountyOutlinedButton(
                                onClick = { confirm = PublishedTaskConfirm.CancelPayment },
                                enabled = !cancelling,
                                modifier = Modifier.weight(1f),
                            ) { Text(if (cancelling) "取消中…" else "取消支付") }
                            // Opens the method picker instead of paying. It is disabled while a
                            // payment or a cancel is running, so the two never start together.
                            BountyButton(
                                onClick = { choosingPayment = true },
                                enabled = !state.isPayingPublisherTask && !cancelling,
                                modifier = Modifier.weight(1f),
                            ) { Text(if (state.isPayingPublisherTask) "支付中…" else "立即支付") }
                        }
                    }
                }
                // A null wait counts as 0, so the refund is open at once. For example, 3600 means
                // a one-hour wait: the refund button hides and the notice below shows instead.
                val refundWaiting = (task.refundRemainingSeconds ?: 0L) > 0L
                // Unlike the list card, this screen also hides close while payment is pending,
                // since the check includes isPendingPayment.
                val canClose = !task.isEnded && !task.isCancelled && !isPendingPayment
                // A refund needs a positive refundable amount and no wait left. Both conditions
                // must hold, so 0.0 refundable never shows the button.
                val canRefund = task.amounts.refundableAmount > 0.0 && !refundWaiting
                // The notice shows exactly when a refund exists but is still waiting, which is the
                // case where canRefund is false only because of the wait.
                if (task.amounts.refundableAmount > 0.0 && refundWaiting) {
                    Text(
                        text = "${paymentRemainingText(task.refundRemainingSeconds)}后可申请退款",
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = mist,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The row is drawn only if at least one button would be in it. This screen offers
                // no delete.
                if (canClose || canRefund) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    ) {
                        if (canClose) {
                            BountyOutlinedButton(
                                onClick = { confirm = PublishedTaskConfirm.Close },
                                modifier = Modifier.weight(1f),
                            ) { Text("结束任务") }
                        }
                        if (canRefund) {
                            BountyButton(
                                onClick = { confirm = PublishedTaskConfirm.Refund },
                                modifier = Modifier.weight(1f),
                            ) { Text("退款 ¥${task.amounts.refundableAmount.money()}") }
                        }
                    }
                }
            }
            // The dialog sits outside the scrolling column. AlertDialog opens in its own window,
            // so its place in the layout does not matter.
            confirm?.let { kind ->
                PublishedTaskConfirmDialog(
                    kind = kind,
                    onConfirm = {
                        confirm = null
                        when (kind) {
                            PublishedTaskConfirm.Close -> onCloseTask(task.taskId)
                            PublishedTaskConfirm.CancelPayment -> onCancelPendingPayment(task.taskId)
                            PublishedTaskConfirm.Refund -> onRefund(task.taskId)
                            PublishedTaskConfirm.Delete -> Unit
                        }
                    },
                    onDismiss = { confirm = null },
                )
            }
            // Picking a method first closes the picker, then pays with the task id and the method
            // key, not its display label.
            if (choosingPayment) {
                PaymentMethodDialog(
                    methods = task.availablePaymentMethods,
                    onPick = { method ->
                        choosingPayment = false
                        onPay(task.taskId, method)
                    },
                    onDismiss = { choosingPayment = false },
                )
            }
        }
    }
}

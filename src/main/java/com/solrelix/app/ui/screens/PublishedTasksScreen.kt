/*
 * Shows the publisher's tasks as one horizontal pager page per status tab, all driven by
 * MainUiState. The selected tab lives in state: a tab tap or a settled swipe calls
 * onStatusSelected, and a changed selection animates the pager to match. Each page reads its own
 * bucket and its own list state. The pending-review tab builds review rows, and the other tabs
 * build task rows, both through item-content classes called inside LazyColumn items. The rest of
 * the file holds the task card, review card, confirm and payment dialogs, progress bar and status,
 * label and countdown helpers, which PublishedTaskDetailScreen uses as well.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.PendingReviewSubTask
import com.solrelix.app.data.model.PublisherTaskProgress
import com.solrelix.app.data.model.PublisherTaskSummary
import com.solrelix.app.data.model.SubmissionPayload
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BottomDock
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.BountyTextButton
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.components.ErrorState
import com.solrelix.app.ui.components.ListLoadingFooter
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.ProfileAvatar
import com.solrelix.app.ui.components.SearchIconButton
import com.solrelix.app.ui.components.SearchResultsLoadMoreEffect
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.components.SettlePagerWhenIdle
import com.solrelix.app.ui.components.StatusBadge
import com.solrelix.app.ui.components.StatusTextTabs
import com.solrelix.app.ui.components.StatusTone
import com.solrelix.app.ui.components.SubmissionAttachmentImage
import com.solrelix.app.ui.components.bountyDialogProperties
import com.solrelix.app.ui.components.money
import com.solrelix.app.ui.components.paymentRemainingText
import com.solrelix.app.ui.components.pressableCard
import com.solrelix.app.ui.publishedTaskBucket
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.border
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.danger
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.warning
import kotlinx.coroutines.flow.distinctUntilChanged

/** Tabs of the publisher's own tasks, as (server tab key, label). */
private val publishedTaskTabs = listOf(
    "pending_payment" to "待支付",
    "published" to "进行中",
    "pending_review" to "待审核",
    "appealed" to "申诉",
    "ended" to "已结束",
)

/**
 * Must equal the pending_review key in publishedTaskTabs; every branch between the review list and
 * the task list compares against it.
 */
private const val PENDING_REVIEW_TAB = "pending_review"

/**
 * The 已发布 tab: the publisher's tasks in status tabs with badge counts, one pager page per tab.
 * Each page pulls to refresh and loads the next page near its end. The pending-review tab lists
 * the submissions to review instead of tasks. The search icon opens the published-task search.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishedTasksScreen(
    state: MainUiState,
    onStatusSelected: (String) -> Unit,
    onOpenSearch: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onTaskDetail: (Int) -> Unit,
    onSubTasks: (Int, String) -> Unit,
    onCloseTask: (Int) -> Unit,
    onCancelPendingPayment: (Int) -> Unit,
    onPay: (Int, String) -> Unit,
    onRefund: (Int) -> Unit,
    onDeleteTask: (Int) -> Unit,
    onApproveSubTask: (Int) -> Unit,
    onRejectSubTask: (Int) -> Unit,
    onReviewRemarkChanged: (Int, String) -> Unit,
) {
    // Page indexes and tab indexes are the same numbers, so the order of this list is also the
    // pager's page order.
    val tabs = publishedTaskTabs
    // An unknown tab in state falls back to the first tab.
    val selectedPage = tabs.indexOfFirst { it.first == state.publishedTaskTab }.coerceAtLeast(0)
    // initialPage is read only on first composition; later tab changes reach the pager through the
    // effect keyed on selectedPage.
    val pagerState = rememberPagerState(initialPage = selectedPage) { tabs.size }
    // Lets the long-running settle collector below read the latest tab without restarting every
    // time the tab changes.
    val currentTab by rememberUpdatedState(state.publishedTaskTab)
    // One list state per tab, so each page keeps its own scroll position.
    val listStates = remember { tabs.associate { it.first to LazyListState() } }
    // Always the bucket of the tab in state, which can briefly differ from the page under the
    // finger during a swipe.
    val currentBucket = state.publishedTaskBucket(state.publishedTaskTab)
    SettlePagerWhenIdle(pagerState)

    // The first visit of a tab that has never loaded asks for its first page.
    LaunchedEffect(state.publishedTaskTab) {
        // Refreshes only if the tab has never loaded, no load is running and the tab has no stored
        // error. A tab whose first load failed is therefore not retried just by returning to it;
        // pull-to-refresh does that.
        if (!currentBucket.hasLoaded && !state.isLoadingPublishedTasks &&
            state.publishedTaskErrors[state.publishedTaskTab] == null
        ) {
            onRefresh()
        }
    }
    // A tab chosen outside a swipe moves the pager to its page.
    LaunchedEffect(selectedPage) {
        // Skips the animation when the pager is already on that page, as after a swipe that itself
        // changed the tab.
        if (pagerState.currentPage != selectedPage) pagerState.animateScrollToPage(selectedPage)
    }
    // A swipe to another page selects that page's tab once the pager settles (a tab tapped further
    // away passes pages on the way that must not be selected).
    LaunchedEffect(pagerState) {
        // Reacts to settled pages only, and only once per change. The check against currentTab
        // keeps a swipe that merely confirms the selected tab from calling onStatusSelected again.
        snapshotFlow { pagerState.settledPage }.distinctUntilChanged().collect { page ->
            val tab = tabs[page].first
            if (tab != currentTab) onStatusSelected(tab)
        }
    }
    // The load-more check counts review rows on the review tab and task rows elsewhere, matching
    // what each page actually lists.
    val currentItemCount = if (state.publishedTaskTab == PENDING_REVIEW_TAB) {
        currentBucket.pendingReviewSubTasks.size
    } else {
        currentBucket.tasks.size
    }
    // Watches only the selected tab's list, so scrolling a neighbouring page mid-swipe never
    // triggers paging for the wrong tab.
    SearchResultsLoadMoreEffect(
        listState = listStates.getValue(tabs[selectedPage].first),
        itemCount = currentItemCount,
        hasMore = currentBucket.hasMore,
        isBusy = state.isLoadingPublishedTasks || state.isLoadingMorePublishedTasks,
        onLoadMore = onLoadMore,
    )

    // Row callbacks take the summary; the screen's callbacks take the task id.
    val openTask = remember(onTaskDetail) { { task: PublisherTaskSummary -> onTaskDetail(task.taskId) } }
    val closeTask = remember(onCloseTask) { { task: PublisherTaskSummary -> onCloseTask(task.taskId) } }
    val cancelPayment = remember(onCancelPendingPayment) {
        { task: PublisherTaskSummary -> onCancelPendingPayment(task.taskId) }
    }
    val payTask = remember(onPay) { { task: PublisherTaskSummary, method: String -> onPay(task.taskId, method) } }
    val refundTask = remember(onRefund) { { task: PublisherTaskSummary -> onRefund(task.taskId) } }
    val deleteTask = remember(onDeleteTask) { { task: PublisherTaskSummary -> onDeleteTask(task.taskId) } }
    // Review rows pass the sub-task id, not the task id, to the approve and reject callbacks.
    val approve = remember(onApproveSubTask) { { row: PendingReviewSubTask -> onApproveSubTask(row.subTaskId) } }
    val reject = remember(onRejectSubTask) { { row: PendingReviewSubTask -> onRejectSubTask(row.subTaskId) } }

    Column(modifier = Modifier.fillMaxSize().background(surfaceMuted)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(surfaceMuted)
                .statusBarsPadding()
                .padding(start = Spacing.sm, end = Spacing.md, top = Spacing.lg),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            StatusTextTabs(
                tabs = tabs,
                selectedIndex = selectedPage,
                onTabClick = { index, tab -> if (index != selectedPage) onStatusSelected(tab) },
                modifier = Modifier.weight(1f),
                indicatorPosition = { pagerState.currentPage + pagerState.currentPageOffsetFraction },
                badgeCounts = state.publishedTaskBadgeCounts,
            )
            SearchIconButton(onOpenSearch, "搜索我的发布")
        }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) { page ->
            val tab = tabs[page].first
            // Each page reads its own tab's bucket, so a neighbouring page revealed mid-swipe
            // shows its own data rather than the current tab's.
            val bucket = state.publishedTaskBucket(tab)
            val isCurrent = tab == state.publishedTaskTab
            val isEmpty = if (tab == PENDING_REVIEW_TAB) bucket.pendingReviewSubTasks.isEmpty() else bucket.tasks.isEmpty()
            // The pull indicator shows only on the current page and only after a first load. The
            // very first load is shown by the in-list spinner instead.
            PullToRefreshBox(
                isRefreshing = isCurrent && bucket.hasLoaded && state.isLoadingPublishedTasks,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listStates.getValue(tab),
                    contentPadding = PaddingValues(
                        start = 12.dp,
                        top = 8.dp,
                        end = 12.dp,
                        bottom = BottomDock.gap(16.dp),
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val error = state.publishedTaskErrors[tab]
                    // Applies only while the page's list is empty, and the first match wins:
                    // loading, then error, then empty. A page that already has rows and an error
                    // shows its rows only.
                    when {
                        // The full-page spinner is limited to the current page's first load; other
                        // pages show nothing until they load.
                        isEmpty && !bucket.hasLoaded && isCurrent && state.isLoadingPublishedTasks -> item(key = "published-loading") {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LoadingFeedback() }
                        }
                        isEmpty && error != null -> item(key = "published-error") {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { ErrorState(error) }
                        }
                        // Needs hasLoaded, so a never-loaded page away from the current tab stays
                        // blank rather than claiming to be empty.
                        isEmpty && bucket.hasLoaded -> item(key = "published-empty") { PublishedTasksEmptyItem(tab) }
                    }
                    if (tab == PENDING_REVIEW_TAB) {
                        val rows = bucket.pendingReviewSubTasks
                        // Row classes are called directly: a class cannot stand in for a composable lambda.
                        val rowContent = PendingReviewItemContent(
                            items = rows,
                            reviewRemarks = state.reviewRemarks,
                            reviewCountdowns = state.reviewCountdowns,
                            reviewingSubTaskIds = state.reviewingSubTaskIds,
                            onReviewRemarkChanged = onReviewRemarkChanged,
                            onApproveSubTask = approve,
                            onRejectSubTask = reject,
                            onOpenUser = onOpenUser,
                        )
                        items(count = rows.size, key = ItemKey(::pendingSubTaskKey, rows)) { index -> rowContent.invoke(this, index) }
                    } else {
                        val rows = bucket.tasks
                        val rowContent = PublisherTaskItemContent(
                            items = rows,
                            cancellingPendingPaymentTaskId = state.cancellingPendingPaymentTaskId,
                            deletingTaskIds = state.deletingPublishedTaskIds,
                            paymentCountdown = state.paymentCountdown,
                            onOpenTask = openTask,
                            onOpenSubTaskRecords = onSubTasks,
                            onCloseTask = closeTask,
                            onCancelPendingPaymentTask = cancelPayment,
                            onPayTask = payTask,
                            onRefundTask = refundTask,
                            onDeleteTask = deleteTask,
                        )
                        items(count = rows.size, key = ItemKey(::publisherTaskKey, rows)) { index -> rowContent.invoke(this, index) }
                    }
                    // The load-more footer shows only on the current page, since the loading flag
                    // is not kept per tab.
                    if (isCurrent && state.isLoadingMorePublishedTasks) {
                        item(key = "published-loading-more") { ListLoadingFooter() }
                    }
                }
            }
        }
    }
}

/**
 * One task of the publisher: status, progress split by sub-task status (tapping a status opens
 * its records) and the actions its state allows. Pending payment shows the countdown with pay and
 * cancel; a running task can be closed; a refundable remainder can be refunded once the refund
 * wait is over; an ended or cancelled task can be deleted. Close, cancel, refund and delete ask
 * for confirmation first.
 */
@Composable
internal fun PublishedTaskProgressCard(
    task: PublisherTaskSummary,
    cancellingPendingPayment: Boolean,
    deleting: Boolean,
    paymentRemainingSeconds: Long?,
    onOpenTask: () -> Unit,
    onOpenSubTaskRecords: (String) -> Unit,
    onCloseTask: () -> Unit,
    onCancelPendingPayment: () -> Unit,
    onPayTask: (String) -> Unit,
    onRefundTask: () -> Unit,
    onDeleteTask: () -> Unit,
) {
    // Keyed on the task id, so a pending dialog is discarded if this card is reused for another
    // task.
    var confirm by remember(task.taskId) { mutableStateOf<PublishedTaskConfirm?>(null) }
    var choosingPayment by remember(task.taskId) { mutableStateOf(false) }
    // Same rule as the detail screen: a cancelled task is never treated as pending payment, even
    // if its order status says so.
    val isPendingPayment = task.orderStatus == PENDING_PAYMENT_ORDER_STATUS && !task.isCancelled
    // The whole card opens the task. The action buttons inside take their own clicks.
    SectionCard(modifier = Modifier.clip(Radius.mdShape).pressableCard(onClick = onOpenTask)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = task.title,
                modifier = Modifier.weight(1f),
                color = textPrimary,
                style = Heading.cardTitle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            val (label, tone) = publisherTaskStatus(task.isCancelled, task.orderStatus, task.isEnded, task.isClaimClosed)
            StatusBadge(text = label, tone = tone)
        }
        if (task.description.isNotBlank()) {
            Text(
                text = task.description,
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A pending-payment task shows the countdown, order number and pay or cancel buttons in
        // place of the progress bar and the other actions.
        if (isPendingPayment) {
            Text(
                text = "支付剩余 ${paymentRemainingText(paymentRemainingSeconds)}",
                color = warning,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            task.orderNo?.let { Text("订单编号 $it", color = mist, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                BountyOutlinedButton(
                    onClick = { confirm = PublishedTaskConfirm.CancelPayment },
                    enabled = !cancellingPendingPayment,
                    compact = true,
                ) { Text(if (cancellingPendingPayment) "取消中…" else "取消支付") }
                // Only a cancel in progress disables pay here; the card gets no paying flag.
                BountyButton(
                    onClick = { choosingPayment = true },
                    enabled = !cancellingPendingPayment,
                    compact = true,
                ) { Text("立即支付") }
            }
        } else {
            // The counts come straight from the list summary, including its appeal count, which
            // the bar then leaves out.
            PublishedProgressBar(
                display = publishedProgressDisplay(
                    counts = subTaskStatusCounts(
                        claimedCount = task.claimedCount,
                        pendingReviewCount = task.pendingReviewCount,
                        approvedCount = task.approvedCount,
                        rejectedPendingConfirmCount = task.rejectedPendingConfirmCount,
                        rejectedEndedCount = task.rejectedEndedCount,
                        invalidCount = task.invalidCount,
                        appealCount = task.appealCount,
                    ),
                    remainingCount = task.remainingCount,
                ),
                onOpenSubTaskRecords = onOpenSubTaskRecords,
            )
            val refundWaiting = (task.refundRemainingSeconds ?: 0L) > 0L
            // This branch already excludes pending payment, so only ended and cancelled are
            // checked.
            val canClose = !task.isEnded && !task.isCancelled
            val canRefund = task.refundableAmount > 0.0 && !refundWaiting
            // Exactly the opposite of canClose, so this branch always offers either close or
            // delete, never both and never neither. Refund can come along with either.
            val canDelete = task.isEnded || task.isCancelled
            // Shows the refundable amount with the wait left, in place of the refund button, until
            // the wait is over.
            if (task.refundableAmount > 0.0 && refundWaiting) {
                Text(
                    text = "可退 ¥${task.refundableAmount.money()}，${paymentRemainingText(task.refundRemainingSeconds)}后可申请退款",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (canClose || canRefund || canDelete) {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    if (canClose) {
                        BountyOutlinedButton(onClick = { confirm = PublishedTaskConfirm.Close }, compact = true) {
                            Text("结束任务")
                        }
                    }
                    if (canRefund) {
                        BountyOutlinedButton(onClick = { confirm = PublishedTaskConfirm.Refund }, compact = true) {
                            Text("退款 ¥${task.refundableAmount.money()}")
                        }
                    }
                    if (canDelete) {
                        BountyOutlinedButton(
                            onClick = { confirm = PublishedTaskConfirm.Delete },
                            enabled = !deleting,
                            compact = true,
                        ) { Text(if (deleting) "删除中…" else "删除") }
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the card, but AlertDialog opens its own window. The state is
    // cleared before acting, so the dialog closes at once.
    confirm?.let { kind ->
        PublishedTaskConfirmDialog(
            kind = kind,
            onConfirm = {
                confirm = null
                when (kind) {
                    PublishedTaskConfirm.Close -> onCloseTask()
                    PublishedTaskConfirm.CancelPayment -> onCancelPendingPayment()
                    PublishedTaskConfirm.Refund -> onRefundTask()
                    PublishedTaskConfirm.Delete -> onDeleteTask()
                }
            },
            onDismiss = { confirm = null },
        )
    }
    if (choosingPayment) {
        // Picking a method closes the picker and passes only the method key; the caller's payTask
        // wrapper adds the task id.
        PaymentMethodDialog(
            methods = task.availablePaymentMethods,
            onPick = { method ->
                choosingPayment = false
                onPayTask(method)
            },
            onDismiss = { choosingPayment = false },
        )
    }
}

/**
 * A submission waiting for review: the claimer (tap to open the profile), the task, the
 * submission text and images, the review countdown, a remark field and the approve/reject
 * buttons, disabled while this sub-task is being reviewed.
 */
@Composable
internal fun PendingReviewCard(
    row: PendingReviewSubTask,
    remark: String,
    reviewRemainingSeconds: Long?,
    reviewing: Boolean,
    onRemarkChange: (String) -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onOpenUser: () -> Unit,
) {
    SectionCard {
        // The whole claimer row opens the claimer's profile, not just the avatar.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenUser),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProfileAvatar(avatarUrl = row.claimerAvatarUrl, nickname = row.claimerNickname, size = 36.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(row.claimerNickname, color = textPrimary, style = Heading.cardTitle)
                Text("子任务编号 ${row.subTaskNo}", color = mist, style = MaterialTheme.typography.bodySmall)
            }
            // The badge is fixed, because this card is only used for rows from the pending-review
            // list.
            StatusBadge(text = "待审核", tone = StatusTone.Attention)
        }
        Text(row.taskTitle, color = ink, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        row.submittedAt?.let {
            Text("提交时间 ${shortDateTime(it)}", color = mist, style = MaterialTheme.typography.bodySmall)
        }
        // The line is absent when there is no countdown. At zero or below it shows the timed-out
        // text instead.
        reviewCountdownText(reviewRemainingSeconds)?.let {
            Text("审核剩余 $it", color = warning, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
        }
        SubmissionContent(row.submission)
        // The remark text is held by the caller and every edit goes out through onRemarkChange.
        // The field locks while the review is being sent.
        BountyTextField(
            value = remark,
            onValueChange = onRemarkChange,
            modifier = Modifier.fillMaxWidth(),
            label = "审核备注（驳回时必填）",
            enabled = !reviewing,
            maxLines = 3,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            BountyOutlinedButton(onClick = onReject, enabled = !reviewing, modifier = Modifier.weight(1f)) {
                Text("驳回")
            }
            BountyButton(onClick = onApprove, enabled = !reviewing, modifier = Modifier.weight(1f)) {
                // Only the approve button changes its label while reviewing; reject keeps its text
                // but is disabled too.
                Text(if (reviewing) "处理中…" else "通过")
            }
        }
    }
}

/** The submitted text and attachment images; nothing when there is no submission. */
@Composable
internal fun SubmissionContent(submission: SubmissionPayload?) {
    if (submission == null) return
    // Blank text counts as no text.
    val text = submission.submitText?.takeIf { it.isNotBlank() }
    // Joins the image list and the single URL, then drops repeats. For example, ["a", "b"] plus
    // "a" gives ["a", "b"].
    val images = (submission.attachmentUrls + listOfNotNull(submission.attachmentUrl)).distinct()
    // With no text and no images, nothing is drawn, not even the heading.
    if (text == null && images.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text("提交内容", color = textPrimary, style = Heading.cardTitle)
        if (text != null) {
            Text(text, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        images.forEach { SubmissionAttachmentImage(imageUrl = it) }
    }
}

/** The confirmations a task card or the detail screen asks for before acting. */
internal enum class PublishedTaskConfirm(val title: String, val message: String, val confirmLabel: String) {
    /**
     * Each constant carries the title, message and confirm label that PublishedTaskConfirmDialog
     * shows for it.
     */
    Close("结束任务", "结束后不再接受新的领取，确定结束该任务吗？", "结束"),
    CancelPayment("取消支付", "取消后该任务不会发布，确定取消这笔待支付订单吗？", "取消支付"),
    Refund("申请退款", "将退回任务剩余可退金额，确定申请退款吗？", "退款"),
    Delete("删除任务", "删除后无法恢复，确定删除该任务吗？", "删除"),
}

/**
 * Shows the kind's texts with the confirm label in the danger colour. It does not close itself on
 * confirm: callers clear their confirm state inside onConfirm. Tapping outside and "再想想" both call
 * onDismiss.
 */
@Composable
internal fun PublishedTaskConfirmDialog(
    kind: PublishedTaskConfirm,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(kind.title, style = Heading.sm, color = textPrimary) },
        text = { Text(kind.message, color = textSecondary) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(kind.confirmLabel, color = danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("再想想", color = ink) } },
        containerColor = surfaceBase,
        properties = bountyDialogProperties,
    )
}

/** Lets the publisher pick one of the offered payment methods; the pick is passed on at once. */
@Composable
internal fun PaymentMethodDialog(
    methods: List<String>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button: tapping a row or its radio picks that method at once. An empty
    // method list leaves only the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择支付方式", style = Heading.sm, color = textPrimary) },
        text = {
            Column {
                methods.forEach { method ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onPick(method) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Never drawn as selected, because a pick closes the dialog immediately.
                        RadioButton(selected = false, onClick = { onPick(method) })
                        // Known method keys show a label; unknown keys show as they are.
                        Text(paymentMethodLabel(method), color = ink)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { BountyTextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = surfaceBase,
        properties = bountyDialogProperties,
    )
}

/**
 * A bar split by sub-task status (unclaimed last) with a legend under it. Tapping a status in the
 * legend opens that status's records; "全部记录" opens all of them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PublishedProgressBar(
    display: PublishedProgressDisplay,
    onOpenSubTaskRecords: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("已领取 ${display.claimedCount}", color = ink, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            Text("剩余 ${display.remainingCount}", color = mist, style = MaterialTheme.typography.bodySmall)
        }
        // Zero-count segments are dropped from both the bar and the legend. The rest share the
        // width by count: 3 pending submit, 1 approved and 6 unclaimed take 30%, 10% and 60%.
        val visible = display.segments.filter { it.count > 0 }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(Radius.pillShape)
                .background(border),
        ) {
            visible.forEach { segment ->
                Box(
                    modifier = Modifier
                        .weight(segment.count.toFloat())
                        .height(8.dp)
                        .background(segment.color),
                )
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            visible.forEach { segment ->
                val key = segment.statusKey
                Row(
                    modifier = if (key != null) Modifier.clickable { onOpenSubTaskRecords(key) } else Modifier,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(8.dp).clip(Radius.pillShape).background(segment.color))
                    Text("${segment.label} ${segment.count}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The link to all records shows only once something has been claimed.
            if (display.claimedCount > 0) {
                Text(
                    text = "全部记录",
                    modifier = Modifier.clickable { onOpenSubTaskRecords("all") },
                    color = brandPrimary,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Sub-task counts by status key. Pending submit is what was claimed and has not yet reached any
 * later status; appeals overlap the other statuses and are counted on their own.
 */
internal fun subTaskStatusCounts(
    claimedCount: Int,
    pendingReviewCount: Int,
    approvedCount: Int,
    rejectedPendingConfirmCount: Int,
    rejectedEndedCount: Int,
    invalidCount: Int,
    appealCount: Int,
): Map<String, Int> = linkedMapOf(
    "all" to claimedCount,
    "pending_submit" to (claimedCount - pendingReviewCount - approvedCount - rejectedPendingConfirmCount -
        rejectedEndedCount - invalidCount).coerceAtLeast(0),
    "pending_review" to pendingReviewCount,
    "rejected_pending_confirm" to rejectedPendingConfirmCount,
    "approved" to approvedCount,
    "ended" to rejectedEndedCount,
    "invalid" to invalidCount,
    "appealed" to appealCount,
)

/** The counts of a task detail's progress; the appeal count comes from the list summary, if any. */
internal fun progressStatusCounts(progress: PublisherTaskProgress, appealCount: Int): Map<String, Int> =
    subTaskStatusCounts(
        claimedCount = progress.claimedCount,
        pendingReviewCount = progress.pendingReviewCount,
        approvedCount = progress.approvedCount,
        rejectedPendingConfirmCount = progress.rejectedPendingConfirmCount,
        rejectedEndedCount = progress.rejectedEndedCount,
        invalidCount = progress.invalidCount,
        appealCount = appealCount,
    )

/** The bar's segments: the sub-task statuses in flow order, then the unclaimed remainder. */
internal fun publishedProgressDisplay(
    counts: Map<String, Int>,
    remainingCount: Int,
): PublishedProgressDisplay {
    // The order here is the bar's left-to-right order. "all" and "appealed" are left out because
    // they overlap the other statuses and would count sub-tasks twice. For example, claimed 10
    // with review 2, approved 5 and ended 1 gives 2 pending submit.
    val statuses = listOf("pending_submit", "pending_review", "rejected_pending_confirm", "approved", "ended", "invalid")
    val segments = statuses.map { status ->
        val info = publisherSubTaskStatusInfo(status, counts[status] ?: 0)
        // Each status segment carries its own key, so tapping its legend entry opens that status's
        // records.
        ProgressSegment(label = info.shortLabel, statusKey = status, count = info.count, color = info.color)
    } + ProgressSegment(label = "未领取", statusKey = null, count = remainingCount, color = border)
    // The claimed total is read from the "all" entry, and is 0 when the map lacks it.
    return PublishedProgressDisplay(
        claimedCount = counts["all"] ?: 0,
        remainingCount = remainingCount,
        segments = segments,
    )
}

/** Badge text and tone of a published task. */
internal fun publisherTaskStatus(
    isCancelled: Boolean,
    orderStatus: String?,
    isEnded: Boolean,
    isClaimClosed: Boolean,
): Pair<String, StatusTone> = when {
    // The first match wins. A cancelled task with a pending_payment order shows 已取消, and an ended
    // task whose claims are closed shows 已结束.
    isCancelled -> "已取消" to StatusTone.Muted
    orderStatus == PENDING_PAYMENT_ORDER_STATUS -> "待支付" to StatusTone.Attention
    isEnded -> "已结束" to StatusTone.Muted
    isClaimClosed -> "停止领取" to StatusTone.Info
    else -> "进行中" to StatusTone.Positive
}

/**
 * Both the detail screen and the task card compare the order status against this to decide whether
 * the task is pending payment.
 */
internal const val PENDING_PAYMENT_ORDER_STATUS = "pending_payment"

internal fun paymentMethodLabel(method: String?): String = when (method) {
    "wallet_balance" -> "钱包余额"
    "zpay_alipay" -> "支付宝"
    // A null method shows "--"; any other unknown key is shown as the raw string.
    null -> "--"
    else -> method
}

/**
 * Cancelled beats pending payment, and a set paidAt beats the raw status. Otherwise the raw status
 * is shown, or "--" when it is null.
 */
internal fun orderStatusLabel(orderStatus: String?, isCancelled: Boolean, paidAt: String?): String = when {
    isCancelled -> "已取消"
    orderStatus == PENDING_PAYMENT_ORDER_STATUS -> "待支付"
    paidAt != null -> "已支付"
    else -> orderStatus ?: "--"
}

/**
 * A review countdown as text: null stays null, 0 or less is "已超时", otherwise days and hours,
 * hours and minutes, or minutes and seconds, e.g. 90061 gives "1天1小时".
 */
internal fun reviewCountdownText(seconds: Long?): String? {
    if (seconds == null) return null
    // Zero counts as timed out, not as 0 seconds left.
    if (seconds <= 0L) return "已超时"
    val days = seconds / 86_400L
    // Taken modulo a day, so 90061 gives 1 hour beside 1 day, not 25 hours.
    val hours = seconds % 86_400L / 3_600L
    // Taken modulo an hour. For example, 3725 gives 2 minutes, so the result is "1小时2分".
    val minutes = seconds % 3_600L / 60L
    return when {
        days > 0L -> "${days}天${hours}小时"
        hours > 0L -> "${hours}小时${minutes}分"
        else -> "${minutes}分${seconds % 60L}秒"
    }
}

/** An ISO-style timestamp as "yyyy-MM-dd HH:mm". */
internal fun shortDateTime(value: String): String = value.replace("T", " ").substringBefore(".").take(16)

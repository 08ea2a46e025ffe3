/*
 * Renders the received-orders area: a tab header over a horizontal pager with one lazy list of
 * claimed sub-task cards per order status, plus a search screen that reuses the same cards. The
 * selected status lives in MainUiState, and the pager, the header tabs and the list effects all
 * read it. Swipes and tab taps both report back through onStatusChange, so they end in the same
 * state update. Each card keeps its own expand and dialog flags, while the in-flight request flags
 * come from the state and are shared by every card. Appeal data passes from a card into small
 * helpers that map its status to labels, colours and a three-step progress view.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Assignment
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.AppealSubTaskData
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.RejectAppealFeedback
import com.solrelix.app.ui.components.BottomDock
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.components.ListItemSkeleton
import com.solrelix.app.ui.components.ListLoadingFooter
import com.solrelix.app.ui.components.SearchIconButton
import com.solrelix.app.ui.components.SearchResultsEmptyState
import com.solrelix.app.ui.components.SearchResultsLoadMoreEffect
import com.solrelix.app.ui.components.SearchScreenHeader
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.components.SettlePagerWhenIdle
import com.solrelix.app.ui.components.StatusBadge
import com.solrelix.app.ui.components.StatusTextTabs
import com.solrelix.app.ui.components.StatusTone
import com.solrelix.app.ui.components.SubmissionAttachmentImage
import com.solrelix.app.ui.components.bountyButtonColors
import com.solrelix.app.ui.components.bountyDialogProperties
import com.solrelix.app.ui.components.bountyOutlinedButtonColors
import com.solrelix.app.ui.components.accent
import com.solrelix.app.ui.components.pressableCard
import com.solrelix.app.ui.receivedOrderBucket
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.Danger
import com.solrelix.app.ui.theme.gold
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.priceRed
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.success
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.warning
import com.solrelix.app.ui.theme.warningSoft
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The position of each entry in tabs is its page index. All loading, empty and refresh flags
 * follow state.receivedOrderStatus, so only the selected page shows them.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun OrdersScreen(
    state: MainUiState,
    onStatusChange: (String) -> Unit,
    onOpenSearch: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenTask: (Int) -> Unit,
    onOpenSubmit: (Int) -> Unit,
    onCancelSubTask: (Int) -> Unit,
    onConfirmReject: (Int) -> Unit,
    onAppealReject: (Int, String) -> Unit,
    onClearRejectAppealFeedback: () -> Unit
) {
    // Order-status tabs, paged horizontally.
    val tabs = remember {
        // The first element of each pair is the status code: it is sent to onStatusChange and used
        // as the key for buckets, errors, list states and badges. The second element is the tab
        // label. Reordering this list reorders the pages, while badge lookups stay keyed by code.
        listOf(
            "all" to "全部",
            "pending_submit" to "待提交",
            "pending_review" to "待审核",
            "rejected_pending_confirm" to "被驳回",
            "appealed" to "申诉",
            "approved" to "已完成",
            "closed" to "已结束"
        )
    }
    // A status that is not found in tabs gives -1, which is clamped to 0, so an unknown status
    // shows the first tab.
    val selectedPage = tabs.indexOfFirst { it.first == state.receivedOrderStatus }.coerceAtLeast(0)
    // initialPage is used only when the pager state is first created. Later status changes reach
    // the pager through the LaunchedEffect on selectedPage below.
    val pagerState = rememberPagerState(initialPage = selectedPage) { tabs.size }
    // The page collector below lives as long as the pager state. It reads the status through this
    // holder so it compares against the latest value, not the one captured when it launched.
    val currentReceivedOrderStatus by rememberUpdatedState(state.receivedOrderStatus)
    // One LazyList state per tab so each keeps its own scroll position.
    val listStates = remember(tabs) { tabs.associate { it.first to LazyListState() } }
    // getValue throws for a missing key. Every status code is present here because listStates is
    // built from the same tabs list.
    val currentListState = listStates.getValue(tabs[selectedPage].first)
    // This is the bucket for the selected status. Its order count, hasMore and hasLoaded drive the
    // refresh gate and the load-more effect.
    val currentBucket = state.receivedOrderBucket(tabs[selectedPage].first)
    // Keyed on the list state, so switching tabs builds a fresh derived value that watches the
    // newly selected list.
    val rawCurrentListAtTop by remember(currentListState) {
        derivedStateOf {
            // True only when the first item sits exactly at the top. Index 0 scrolled by even one
            // pixel counts as not at the top.
            currentListState.firstVisibleItemIndex == 0 && currentListState.firstVisibleItemScrollOffset == 0
        }
    }
    // Pull-to-refresh only at the top of a loaded list while the pager is at rest.
    val canPullRefresh = rawCurrentListAtTop && !pagerState.isScrollInProgress && currentBucket.hasLoaded
    // The refresh lambda is handed to the pull-refresh state and may run later. Reading the gate
    // through this holder means the value checked is the one current when the gesture fires.
    val canPullRefreshState by rememberUpdatedState(canPullRefresh)
    // refreshing is true only while a load runs and the gate is open. A load that starts while the
    // list is scrolled down or the pager is mid-swipe does not show the spinner.
    val ordersPullRefreshState =
        androidx.compose.material.pullrefresh.rememberPullRefreshState(state.isLoadingOrders && canPullRefresh, {
            // A pull that completes after the gate has closed, for example because the list moved,
            // calls nothing.
            if (canPullRefreshState) onRefresh()
        })
    // Rebuilt whenever state changes, so the comparison always uses the current selected status.
    // Tapping the tab already shown sends no status change.
    val requestStatusChange = remember(state, onStatusChange) {
        { status: String ->
            if (status != state.receivedOrderStatus) onStatusChange(status)
        }
    }
    SettlePagerWhenIdle(pagerState)

    // Keep the pager in sync when the selected status changes outside a swipe. Only a neighbouring
    // page is animated; larger jumps snap straight to the target page.
    LaunchedEffect(selectedPage) {
        // After a swipe the pager is already on selectedPage, so this branch is skipped and the
        // page is not scrolled a second time.
        if (pagerState.currentPage != selectedPage) {
            // Example: going from page 2 to page 3 animates. Going from page 2 to page 5 jumps in
            // one step with no animation.
            if (abs(pagerState.currentPage - selectedPage) == 1) pagerState.animateScrollToPage(selectedPage)
            else pagerState.scrollToPage(selectedPage)
        }
    }
    // Report the page the pager moves to as the new status.
    LaunchedEffect(pagerState, tabs) {
        // distinctUntilChanged drops repeated values, so each page is reported once when the pager
        // arrives on it.
        snapshotFlow { pagerState.currentPage }.distinctUntilChanged().collect { page ->
            val newStatus = tabs[page].first
            // No report is sent when the page already matches the state. That is the case after a
            // tab tap or after the sync effect above moved the pager.
            if (newStatus != currentReceivedOrderStatus) onStatusChange(newStatus)
        }
    }
    // Infinite scroll: request the next page once per item count after the user scrolls down
    // near the end of the current list.
    LaunchedEffect(currentListState, state.receivedOrderStatus, currentBucket.orders.size, currentBucket.hasMore, state.isLoadingOrders, state.isLoadingMoreOrders) {
        // Any key change (another tab, a new item count, a changed hasMore or loading flag)
        // restarts this block and resets these locals. The previous position then starts from the
        // current scroll, not from zero.
        var previousIndex = currentListState.firstVisibleItemIndex
        var previousOffset = currentListState.firstVisibleItemScrollOffset
        var hasUserScrolledDown = false
        // -1 matches no real list size, so the first qualifying scroll can request a page. After
        // that it holds the item count for which a load was last requested, which allows at most
        // one request per size.
        var requestedForItemCount = -1
        snapshotFlow { currentListState.firstVisibleItemIndex to currentListState.firstVisibleItemScrollOffset }.distinctUntilChanged().collect { (index, offset) ->
            val scrolledDown = index > previousIndex || (index == previousIndex && offset > previousOffset)
            if (scrolledDown) hasUserScrolledDown = true
            // The threshold sits ten items before the end and never goes below zero. Example: 25
            // orders gives 15, so a downward scroll with item 15 or later first visible qualifies.
            // With 6 orders it is 0, so any downward scroll qualifies.
            val threshold = (currentBucket.orders.size - 10).coerceAtLeast(0)
            // Back at the top, loading waits for a new downward scroll.
            if (index == 0 && offset == 0) hasUserScrolledDown = false
            // Every condition must hold: no request yet for this item count, a downward scroll
            // since the list was last at the top, this very change moving down, and the threshold
            // reached. More pages must also be available, and no initial or more-page load may be
            // running.
            if (requestedForItemCount != currentBucket.orders.size && hasUserScrolledDown && scrolledDown && index >= threshold &&
                currentBucket.hasMore && !state.isLoadingOrders && !state.isLoadingMoreOrders
            ) { requestedForItemCount = currentBucket.orders.size; onLoadMore() }
            // Stored after the check so the next emission is compared with this position.
            previousIndex = index
            previousOffset = offset
        }
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The indicator position is passed as a lambda, so the fractional pager position is read
        // where it is used, not when the header composes. Halfway between page 1 and page 2 it
        // yields 1.5.
        OrdersHeader(
            tabs, selectedPage,
            { pagerState.currentPage + pagerState.currentPageOffsetFraction },
            state.receivedOrderBadgeCounts, requestStatusChange, onOpenSearch
        )
        // weight(1f) gives the pager all the height left under the header. The refresh indicator
        // sits in the same box, drawn over the pages.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                val pageStatus = tabs[page].first
                // Each page reads its own bucket. Neighbouring pages that come into view during a
                // swipe therefore show whatever orders they already hold.
                val pageBucket = state.receivedOrderBucket(pageStatus)
                // The initial-load, empty-state and pull-refresh settings are tied to the selected
                // status. Other pages get only their orders, with no skeleton, no empty hint and
                // no refresh handler.
                OrdersPage(
                    orders = pageBucket.orders,
                    loadError = state.receivedOrderErrors[pageStatus],
                    isSubmitting = state.isSubmittingSubTask,
                    isCancelling = state.isCancellingSubTask,
                    isAppealing = state.isAppealingSubTask,
                    isLoadingInitial = state.isLoadingOrders && pageStatus == state.receivedOrderStatus &&
                        pageBucket.orders.isEmpty() && !pageBucket.hasLoaded,
                    isLoadingMore = state.isLoadingMoreOrders && pageStatus == state.receivedOrderStatus,
                    listState = listStates.getValue(pageStatus),
                    showEmpty = pageStatus == state.receivedOrderStatus && pageBucket.hasLoaded,
                    modifier = if (pageStatus == state.receivedOrderStatus) Modifier.pullRefresh(ordersPullRefreshState, canPullRefresh) else Modifier,
                    onOpenTask = onOpenTask,
                    onOpenSubmit = onOpenSubmit,
                    onCancelSubTask = onCancelSubTask,
                    onConfirmReject = onConfirmReject,
                    onAppealReject = onAppealReject
                )
            }
            // scale = false means the indicator does not grow or shrink with the pull distance.
            androidx.compose.material.pullrefresh.PullRefreshIndicator(
                refreshing = state.isLoadingOrders && canPullRefresh,
                state = ordersPullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding(),
                backgroundColor = Color.White,
                contentColor = brandPrimary,
                scale = false
            )
        }
    }
    // Show the reject-appeal result until the user dismisses it.
    state.rejectAppealFeedback?.let { feedback ->
        RejectAppealSuccessDialog(feedback, onClearRejectAppealFeedback)
    }
}

private fun isListAtTop(rawCurrentListAtTop: State<Boolean>): Boolean =
    rawCurrentListAtTop.value

/**
 * Renders one tab's list: skeleton rows or an empty/error block, then the order cards, then an
 * optional loading footer. Placeholders use string keys and orders use subTaskId. LazyColumn
 * requires unique keys, so a bucket holding the same subTaskId twice would throw.
 */
@Composable
private fun OrdersPage(
    orders: List<ClaimedSubTaskSummary>,
    loadError: String?,
    isSubmitting: Boolean,
    isCancelling: Boolean,
    isAppealing: Boolean,
    isLoadingInitial: Boolean,
    isLoadingMore: Boolean,
    listState: LazyListState,
    showEmpty: Boolean,
    modifier: Modifier = Modifier,
    onOpenTask: (Int) -> Unit,
    onOpenSubmit: (Int) -> Unit,
    onCancelSubTask: (Int) -> Unit,
    onConfirmReject: (Int) -> Unit,
    onAppealReject: (Int, String) -> Unit
) {
    // The caller's modifier comes first, so the pull-refresh handler it may carry wraps this
    // list's scrolling.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            start = 12.dp,
            top = 8.dp,
            end = 12.dp,
            bottom = BottomDock.gap(16.dp)
        ),
        reverseLayout = false,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Placeholder cards while the first page is loading
        if (isLoadingInitial && orders.isEmpty()) {
            // Three fixed skeleton rows stand in for the first page. Their string keys cannot
            // clash with the Int subTaskId keys of real rows.
            items(count = 3, key = { index -> "orders-skeleton-$index" }) {
                OrdersSkeletonCard()
            }
        } else if (orders.isEmpty() && showEmpty) {
            // showEmpty is set only after the bucket has loaded, so a list that has not been
            // fetched yet shows neither skeleton nor empty hint unless it is loading.
            item(key = "orders-empty") {
                OrdersEmptyContent(loadError)
            }
        }
        // The rows are emitted outside the placeholder branches. Once orders arrive, the skeleton
        // and empty conditions become false and only the rows remain.
        items(orders, key = { order -> order.subTaskId }) { order ->
            OrdersItemContent(
                order,
                isSubmitting,
                isCancelling,
                isAppealing,
                onOpenTask,
                onOpenSubmit,
                onCancelSubTask,
                onConfirmReject,
                onAppealReject
            )
        }
        // This footer appears only while the selected tab is fetching its next page.
        if (isLoadingMore) {
            item(key = "orders-loading-more") {
                OrdersLoadingMoreIndicator()
            }
        }
    }
}

/**
 * Header row for the tab strip and search button, padded below the status bar.
 */
@Composable
private fun OrdersHeader(
    tabs: List<Pair<String, String>>,
    selectedIndex: Int,
    indicatorPosition: () -> Float,
    badgeCounts: Map<String, Int>,
    onStatusChange: (String) -> Unit,
    onOpenSearch: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = surfaceMuted)
            .statusBarsPadding()
            .padding(
                start = Spacing.sm,
                end = Spacing.md,
                top = Spacing.lg,
                bottom = 0.dp
            ),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs)
    ) {
        // weight(1f) lets the tab strip take all the width left after the search icon, which keeps
        // its own size at the right edge.
        OrdersStatusTabs(tabs, selectedIndex, indicatorPosition, badgeCounts, onStatusChange, modifier = Modifier.weight(1f))
        SearchIconButton(onOpenSearch, "搜索我的接单")
    }
}

/**
 * Wraps StatusTextTabs with this screen's badge colours and filters out taps on the tab already
 * selected.
 */
@Composable
private fun OrdersStatusTabs(
    tabs: List<Pair<String, String>>,
    selectedIndex: Int,
    indicatorPosition: () -> Float,
    badgeCounts: Map<String, Int>,
    onStatusChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only report a status change when a different tab is picked
    val onSelected = remember(selectedIndex, onStatusChange) {
        { index: Int, value: String -> if (index != selectedIndex) onStatusChange(value) }
    }
    // Only the four statuses that need the user's attention have a badge colour. Other tab codes
    // have no entry in this map.
    StatusTextTabs(
        tabs = tabs,
        selectedIndex = selectedIndex,
        onTabClick = onSelected,
        modifier = modifier,
        indicatorPosition = indicatorPosition,
        badgeCounts = badgeCounts,
        badgeColors = mapOf(
            "pending_submit" to StatusTone.Info.accent,
            "pending_review" to StatusTone.Attention.accent,
            "rejected_pending_confirm" to StatusTone.Negative.accent,
            "appealed" to StatusTone.Negative.accent
        )
    )
}

@Composable
internal fun OrdersLoadingMoreIndicator() {
    ListLoadingFooter()
}

/**
 * Placeholder shaped like a collapsed order card, shown while the first page loads.
 */
@Composable
private fun OrdersSkeletonCard() {
    ListItemSkeleton()
}

/**
 * Shown instead of rows when a loaded tab holds no orders: the load error when there is one,
 * otherwise a hint that the tab is empty. Pulling down retries either way.
 */
@Composable
private fun OrdersEmptyContent(loadError: String?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 56.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The icon, title and body text all switch on whether loadError is non-null. When there is
        // an error, the body shows the error text itself.
        Icon(
            imageVector = if (loadError != null) Icons.Rounded.ErrorOutline else Icons.AutoMirrored.Rounded.Assignment,
            contentDescription = null,
            tint = mist,
            modifier = Modifier.size(40.dp)
        )
        Text(
            text = if (loadError != null) "加载失败" else "暂无接单记录",
            color = ink,
            style = Heading.section
        )
        Text(
            text = loadError ?: "在任务广场领取任务后，会在这里显示。",
            color = mist,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * One order row: binds the order's ids to the list callbacks. Opening the task uses the parent
 * taskId; every other action uses the subTaskId.
 */
@Composable
private fun OrdersItemContent(
    order: ClaimedSubTaskSummary,
    isSubmitting: Boolean,
    isCancelling: Boolean,
    isAppealing: Boolean,
    onOpenTask: (Int) -> Unit,
    onOpenSubmit: (Int) -> Unit,
    onCancelSubTask: (Int) -> Unit,
    onConfirmReject: (Int) -> Unit,
    onAppealReject: (Int, String) -> Unit
) {
    // Each lambda captures this order, so every action on the card targets its own taskId or
    // subTaskId.
    ClaimedSubTaskCard(
        order = order,
        isSubmitting = isSubmitting,
        isCancelling = isCancelling,
        isAppealing = isAppealing,
        onOpenTask = { onOpenTask(order.taskId) },
        onOpenSubmit = { onOpenSubmit(order.subTaskId) },
        onCancelSubTask = { onCancelSubTask(order.subTaskId) },
        onConfirmReject = { onConfirmReject(order.subTaskId) },
        onAppealReject = { reason -> onAppealReject(order.subTaskId, reason) }
    )
}

/**
 * A search result is the same card as a tab row; the in-flight flags come from the shared state.
 */
@Composable
private fun SearchResultRow(
    item: ClaimedSubTaskSummary,
    state: MainUiState,
    onOpenTask: (Int) -> Unit,
    onOpenSubmit: (Int) -> Unit,
    onCancelSubTask: (Int) -> Unit,
    onConfirmReject: (Int) -> Unit,
    onAppealReject: (Int, String) -> Unit
) {
    OrdersItemContent(
        item,
        state.isSubmittingSubTask,
        state.isCancellingSubTask,
        state.isAppealingSubTask,
        onOpenTask,
        onOpenSubmit,
        onCancelSubTask,
        onConfirmReject,
        onAppealReject
    )
}

/**
 * Cancel button label; a small spinner replaces it while the cancel request runs.
 */
@Composable
private fun RowScope.ClaimedSubTaskCancelContent(isCancelling: Boolean) {
    // The spinner uses the same red as the cancel button's colours.
    if (isCancelling) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = priceRed
        )
    } else {
        Text("取消领取", maxLines = 1)
    }
}

/**
 * Button label; a disabled action is drawn at reduced opacity.
 */
@Composable
private fun RowScope.BountyActionContent(text: String, enabled: Boolean) {
    // Alpha 0.5 only fades the text. Whether a click is accepted is decided by the button around
    // it.
    Text(
        text,
        modifier = Modifier.alpha(if (enabled) 1f else 0.5f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * The support contact from the appeal result, in a muted block; a blank contact shows "--".
 */
@Composable
private fun RejectAppealSuccessDialogContent(feedback: RejectAppealFeedback) {
    // ifBlank covers both empty and whitespace-only contacts.
    Text(
        text = feedback.supportContact.ifBlank { "--" },
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceMuted, Radius.smShape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = ink,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold
    )
}

// Card for one claimed sub-task with its details, appeal and cancel flows.
// A collapsed card expands when pressed.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ClaimedSubTaskCard(
  order: ClaimedSubTaskSummary,
  isSubmitting: Boolean,
  isCancelling: Boolean,
  isAppealing: Boolean,
  onOpenTask: () -> Unit,
  onOpenSubmit: () -> Unit,
  onCancelSubTask: () -> Unit,
  onConfirmReject: () -> Unit,
  onAppealReject: (String) -> Unit
) {
  // These flags are keyed on subTaskId, so they reset to closed if this composable is handed a
  // different order. The lists key their rows by subTaskId, so each order normally keeps its own
  // card state.
  var showAppealDialog by remember(order.subTaskId) { mutableStateOf(false) }
  var showAppealProgressDialog by remember(order.subTaskId) { mutableStateOf(false) }
  var showCancelDialog by remember(order.subTaskId) { mutableStateOf(false) }
  var expanded by remember(order.subTaskId) { mutableStateOf(false) }
  // One interaction source is shared by both links in the expanded footer. Because indication is
  // null, neither link shows a ripple.
  val cardInteractionSource = remember { MutableInteractionSource() }

  // Pressing is wired only while the card is collapsed. Once expanded, the card stays open until
  // the collapse link sets expanded back to false.
  SectionCard(
    modifier = if (expanded) Modifier else Modifier.pressableCard { expanded = true }
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top
    ) {
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(5.dp)
      ) {
        Text(
          order.taskTitle,
          color = ink,
          style = Heading.cardTitle,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis
        )
        Text("子任务 ${order.subTaskNo}", color = mist, style = MaterialTheme.typography.bodySmall)
      }
      // Label and tone come from separate mappers. The label also looks at invalidReason, while
      // the tone uses only the status code.
      StatusBadge(statusLabel(order), statusTone(order.subTaskStatus))
    }

    // The description and the money breakdown appear only when expanded. The net amount and time
    // rows below are always visible.
    if (expanded) {
      if (order.taskDescription.isNotBlank()) {
        Text(order.taskDescription, color = mist, style = MaterialTheme.typography.bodyMedium)
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        Text("任务奖励", color = mist, style = MaterialTheme.typography.bodyMedium)
        // Amounts are formatted with two decimals, so 12.5 shows as 12.50.
        Text("¥${"%.2f".format(order.rewardAmount)}", color = ink, style = MaterialTheme.typography.bodyMedium)
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        // platformFeeRate is printed as-is with a percent sign, so a rate of 5 shows as 5.00%. The
        // fee amount beside it is shown as a negative value in red.
        Text("平台费（${"%.2f".format(order.platformFeeRate)}%）", color = mist, style = MaterialTheme.typography.bodyMedium)
        Text(
          "-¥${"%.2f".format(order.platformFeeAmount)}",
          color = priceRed,
          style = MaterialTheme.typography.bodyMedium
        )
      }
    }

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top
    ) {
      // Approved orders get the actual-received label. Every other status gets the estimated
      // label, with the same net amount.
      val isApproved = order.subTaskStatus == "approved"
      Text(
        if (isApproved) "实际到账" else "预计到账",
        color = mist,
        style = MaterialTheme.typography.bodyMedium
      )
      Text(
        "¥${"%.2f".format(order.netRewardAmount)}",
        color = brandPrimary,
        fontWeight = FontWeight.ExtraBold
      )
    }

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top
    ) {
      // Approved orders show the review time in the success colour. Every other status shows the
      // submit deadline in red.
      val isApproved = order.subTaskStatus == "approved"
      Text(
        if (isApproved) "完成时间" else "提交截止",
        color = mist,
        style = MaterialTheme.typography.bodyMedium
      )
      Text(
        if (isApproved) {
          // reviewedAt is nullable while deadlineAt is not, so only this branch needs the "--"
          // fallback.
          order.reviewedAt?.shortDateTime() ?: "--"
        } else {
          order.deadlineAt.shortDateTime()
        },
        color = if (isApproved) success else priceRed,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold
      )
    }

    if (expanded) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        Text("领取时间", color = mist, style = MaterialTheme.typography.bodyMedium)
        Text(order.claimedAt.shortDateTime(), color = ink, style = MaterialTheme.typography.bodyMedium)
      }
      // The cancel-time row appears only for orders released by the claimer, whatever their
      // status.
      if (order.invalidReason == "claimer_cancelled") {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.Top
        ) {
          Text("取消时间", color = mist, style = MaterialTheme.typography.bodyMedium)
          Text(order.cancelledAt?.shortDateTime() ?: "--", color = ink, style = MaterialTheme.typography.bodyMedium)
        }
      }
    }

    // The auto-approval countdown is shown only while the submission waits for review.
    if (order.subTaskStatus == "pending_review") {
      ReviewCountdownNotice(
        remainingSeconds = order.reviewRemainingSeconds,
        deadlineAt = order.reviewDeadlineAt
      )
    }

    // Order of priority: a rejected order gets the full resolution block, with its appeal summary
    // inside if one exists. Otherwise an existing appeal gets its summary card. Otherwise a
    // non-blank review remark is shown as plain text.
    if (order.subTaskStatus == "rejected_pending_confirm") {
      RejectedSubTaskResolution(
        order = order,
        isAppealing = isAppealing,
        onAppeal = { showAppealDialog = true },
        onViewAppealProgress = { showAppealProgressDialog = true },
        onConfirmReject = onConfirmReject
      )
    } else if (order.appeal != null) {
      AppealResolvedSummary(order.appeal) { showAppealProgressDialog = true }
    } else if (!order.reviewRemark.isNullOrBlank()) {
      Text("驳回原因：${order.reviewRemark}", color = mist, style = MaterialTheme.typography.bodyMedium)
    }

    // Prefers the attachmentUrls list. Only when that list is empty does it fall back to the
    // single attachmentUrl, which is dropped if null or blank. Example: an empty list plus one
    // non-blank URL gives a list of one.
    val attachmentUrls = order.attachmentUrls.ifEmpty {
      listOfNotNull(order.attachmentUrl?.takeIf { it.isNotBlank() })
    }

    if (expanded) {
      if (!order.submitText.isNullOrBlank()) {
        Text("提交内容：${order.submitText}", color = mist, style = MaterialTheme.typography.bodyMedium)
      }
      if (attachmentUrls.isNotEmpty()) {
        // The count in this heading comes from the same merged list as the thumbnails and the
        // collapsed summary, so all three agree.
        Text("提交图片（${attachmentUrls.size} 张）", color = mist, style = MaterialTheme.typography.bodySmall)
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          attachmentUrls.forEach { url ->
            SubmissionAttachmentImage(
              url,
              modifier = Modifier.size(84.dp)
            )
          }
        }
      }
    }

    // Both buttons are disabled while any submit or cancel request runs. The flags come from
    // shared state, not from this order.
    if (order.subTaskStatus == "pending_submit") {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
      ) {
        // The cancel button only opens the confirmation dialog further down. The cancel itself is
        // sent from that dialog.
        BountyOutlinedButton(
          { showCancelDialog = true },
          Modifier.weight(1f),
          !isSubmitting && !isCancelling,
          true,
          colors = bountyOutlinedButtonColors(priceRed)
        ) {
          ClaimedSubTaskCancelContent(isCancelling = isCancelling)
        }
        // Opens the submit flow for this sub-task through the bound subTaskId.
        BountyButton(
          onOpenSubmit,
          Modifier.weight(1f),
          !isSubmitting && !isCancelling,
          true
        ) { BountyActionContent("提交任务", enabled = true) }
      }
    }

    // The expanded footer has two separate links. The collapsed footer is plain text, and the
    // whole card acts as the expand target.
    if (expanded) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          "查看任务",
          modifier = Modifier.clickable(
            interactionSource = cardInteractionSource,
            indication = null,
            onClick = onOpenTask
          ),
          color = gold,
          style = MaterialTheme.typography.bodyMedium,
          fontWeight = FontWeight.SemiBold
        )
        Text(
          "收起详情",
          modifier = Modifier.clickable(
            interactionSource = cardInteractionSource,
            indication = null,
            onClick = { expanded = false }
          ),
          color = gold,
          style = MaterialTheme.typography.bodyMedium,
          fontWeight = FontWeight.SemiBold
        )
      }
    } else {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Uses the merged attachment list, so a lone attachmentUrl counts as one image.
        Text(
          if (attachmentUrls.isEmpty()) "无提交图片" else "${attachmentUrls.size} 张提交图片",
          color = mist,
          style = MaterialTheme.typography.bodySmall
        )
        Text(
          "查看详情",
          color = gold,
          style = MaterialTheme.typography.bodyMedium,
          fontWeight = FontWeight.SemiBold
        )
      }
    }
  }

  // The reason dialog closes before onAppealReject runs. The outcome comes back later through
  // state.rejectAppealFeedback, which OrdersScreen shows.
  if (showAppealDialog) {
    RejectAppealReasonDialog(
      order = order,
      isAppealing = isAppealing,
      onDismiss = { showAppealDialog = false },
      onSubmit = { reason ->
        showAppealDialog = false
        onAppealReject(reason)
      }
    )
  }

  // The appeal is also checked here, so the progress dialog opens only when appeal data is
  // present, even if the flag was set earlier.
  if (showAppealProgressDialog && order.appeal != null) {
    AppealProgressDialog(order.appeal) { showAppealProgressDialog = false }
  }

  if (showCancelDialog) {
    // Back presses and outside taps are ignored while a cancel runs. Confirming closes the dialog
    // first and then calls onCancelSubTask.
    AlertDialog(
      onDismissRequest = { if (!isCancelling) showCancelDialog = false },
      confirmButton = {
        TextButton(
          onClick = {
            showCancelDialog = false
            onCancelSubTask()
          },
          enabled = !isCancelling
        ) { Text("取消领取", color = priceRed) }
      },
      dismissButton = {
        TextButton(onClick = { showCancelDialog = false }, enabled = !isCancelling) {
          Text("保留任务", color = mist)
        }
      },
      title = { Text("确定取消？", color = ink) },
      text = {
        Text("释放该子任务。此次取消会计入你的取消次数。", color = mist)
      },
      containerColor = surfaceBase,
      properties = bountyDialogProperties
    )
  }
}

/**
 * Countdown box for a pending review. It shows the remaining time from reviewRemainingText and,
 * when one is given, the review deadline.
 */
@Composable
private fun ReviewCountdownNotice(
    remainingSeconds: Long?,
    deadlineAt: String?
) {
    // A blank deadline is treated like a missing one and hides the second line.
    val shownDeadline = deadlineAt?.takeIf { it.isNotBlank() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.smShape)
            .background(warningSoft)
            .border(1.dp, warning.copy(alpha = 0.22f), Radius.smShape)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = "自动通过剩余 ${reviewRemainingText(remainingSeconds)}",
            color = warning,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )
        if (shownDeadline != null) {
            Text(
                text = "审核截止 ${shownDeadline.shortDateTime()}",
                color = mist,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Formats the remaining review time using at most the two largest units.
 */
private fun reviewRemainingText(seconds: Long?): String {
    // Null and negative inputs both become 0 and take the early return.
    val value = (seconds ?: 0L).coerceAtLeast(0L)
    if (value <= 0L) return "即将自动通过"
    // Example: 90,061 seconds gives 1 day, 1 hour and 1 minute. The days branch shows only days
    // and hours, so the minute is dropped.
    val days = value / 86_400L
    val hours = (value % 86_400L) / 3_600L
    val minutes = (value % 3_600L) / 60L
    return when {
        days > 0L -> "${days}天 ${hours}小时"
        // Example: 3,700 seconds gives 0 days, 1 hour and 1 minute, shown as hours and minutes.
        hours > 0L -> "${hours}小时 ${minutes}分"
        // Between 1 and 59 seconds, all three units are 0 and the else text is returned.
        minutes > 0L -> "${minutes}分"
        else -> "1分内"
    }
}

// Draws the rejected-submission resolution block: the rejection reason, the review note,
// the appeal status and the appeal and confirm buttons.
@Composable
private fun RejectedSubTaskResolution(
    order: ClaimedSubTaskSummary,
    isAppealing: Boolean,
    onAppeal: () -> Unit,
    onViewAppealProgress: () -> Unit,
    onConfirmReject: () -> Unit
) {
    // With no appeal, the outlined button starts a new appeal. Once an appeal exists, the same
    // button opens the progress dialog instead.
    val appeal = order.appeal
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(priceRed.copy(alpha = 0.06f), Radius.smShape)
            .border(1.dp, priceRed.copy(alpha = 0.18f), Radius.smShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "驳回原因",
            color = priceRed,
            style = Heading.section
        )
        // A missing or blank remark is replaced by a fixed prompt to contact support.
        Text(
            text = order.reviewRemark?.takeIf { it.isNotBlank() } ?: "发布方未填写具体原因，可联系客服核实。",
            color = com.solrelix.app.ui.theme.ink,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = "如对结果有异议，可在确认前提交申诉；客服会根据任务要求、提交内容和驳回原因决定处理结果。",
            color = mist,
            style = MaterialTheme.typography.bodySmall
        )
        // Viewing an existing appeal is always enabled. Starting a new appeal is disabled while an
        // appeal request runs.
        val appealActionEnabled = appeal != null || !isAppealing
        appeal?.let { AppealStatusSummary(it) }
        val appealActionText = when {
            appeal != null -> "查看申诉进度"
            // The in-progress text appears only when no appeal is attached yet but an appeal
            // request is running.
            isAppealing -> "申诉中"
            else -> "申诉"
        }
        val appealAction = if (appeal == null) onAppeal else onViewAppealProgress
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            BountyOutlinedButton(
                onClick = appealAction,
                modifier = Modifier.weight(1f),
                enabled = appealActionEnabled,
            ) { Text(appealActionText) }
            // Confirming the rejection is disabled while an appeal request runs, so this block
            // cannot send both actions at once.
            BountyButton(
                onClick = onConfirmReject,
                modifier = Modifier.weight(1f),
                enabled = !isAppealing,
                colors = bountyButtonColors(priceRed)
            ) { Text("确认开发者驳回") }
        }
    }
}

// Summary card for a resolved appeal: its status text and a button to view the appeal's progress.
@Composable
private fun AppealResolvedSummary(
    appeal: AppealSubTaskData,
    onViewAppealProgress: () -> Unit
) {
    // The box tint and border follow the status colour at low alpha. Example: a rejected appeal
    // draws a faint priceRed box.
    val color = appealProgressColor(appeal)
    Column(
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.07f), Radius.smShape)
            .border(1.dp, color.copy(alpha = 0.18f), Radius.smShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        AppealStatusSummary(appeal)
        BountyOutlinedButton(onClick = onViewAppealProgress, modifier = Modifier.fillMaxWidth(), compact = true) {
            // The button text switches once the appeal status reaches resolved or rejected.
            Text(if (appeal.isAppealFinished()) "查看申诉结果" else "查看申诉进度")
        }
    }
}

// Card summarizing an appeal's progress: a colored status dot, the progress title
// and the appeal number.
@Composable
private fun AppealStatusSummary(appeal: AppealSubTaskData) {
    // The dot and the border both use appealProgressColor, so they change together with the
    // status.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.78f), Radius.smShape)
            .border(1.dp, appealProgressColor(appeal).copy(alpha = 0.18f), Radius.smShape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(10.dp).clip(Radius.pillShape).background(appealProgressColor(appeal)))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(text = "申诉进度", color = mist, style = MaterialTheme.typography.bodySmall)
            Text(
                text = appealProgressTitle(appeal),
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The appeal number is kept to one ellipsised line. A null number shows "--".
        Text(
            text = appeal.appealNo ?: "--",
            color = mist,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Modal view of one appeal: the stepper above the detail card, closed by the single button or a
 * dismiss request.
 */
@Composable
private fun AppealProgressDialog(appeal: AppealSubTaskData, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text("申诉进度") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                AppealProgressStepper(appeal)
                AppealProgressDetailCard(appeal)
            }
        },
        containerColor = surfaceBase,
        properties = bountyDialogProperties
    )
}

@Composable
private fun AppealProgressStepper(appeal: AppealSubTaskData) {
    // currentStep is 0, 1 or 2 depending on the status. finished is true only for resolved or
    // rejected.
    val currentStep = appealProgressStepIndex(appeal)
    val finished = appeal.isAppealFinished()
    // Uses a fixed text as the first subtitle when createdAt is null.
    val submittedSubtitle = appeal.createdAt?.shortDateTime() ?: "申诉材料已提交"
    val steps = listOf(
        "已提交申诉" to submittedSubtitle,
        "客服审核" to when {
            // The review step's subtitle depends on whether the appeal is past that step, on it,
            // or has not reached it.
            currentStep > 1 -> "客服已完成复核"
            currentStep == 1 -> "客服正在复核提交内容"
            else -> "等待客服接入"
        },
        "申诉完成" to if (finished) appealResultTitle(appeal)
        else "完成后会显示处理结果"
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7FAFF), Radius.mdShape)
            .border(1.dp, brandPrimary.copy(alpha = 0.16f), Radius.mdShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // Example: a processing status gives currentStep 1. Step 0 is completed with a check mark,
        // step 1 is active with marker 2, and step 2 is inactive with marker 3. For resolved or
        // rejected, every step shows a check mark.
        steps.forEachIndexed { index, (title, subtitle) ->
            val active = index <= currentStep
            // Once the appeal is finished every step counts as completed.
            val completed = index < currentStep || finished
            AppealProgressStep(
                title = title,
                subtitle = subtitle,
                marker = if (completed) "✓" else "${index + 1}",
                active = active,
                completed = completed,
                isLast = index == steps.lastIndex
            )
        }
    }
}

// Draws one step of the appeal progress list: a marker with a connecting line, and the step's
// title and subtitle.
@Composable
private fun AppealProgressStep(
    title: String,
    subtitle: String,
    marker: String,
    active: Boolean,
    completed: Boolean,
    isLast: Boolean
) {
    // Completed takes precedence over active. The one active step that is not yet completed is the
    // current step and gets priceRed.
    val color = when {
        completed -> brandPrimary
        active -> priceRed
        else -> mist.copy(alpha = 0.45f)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(Radius.pillShape)
                    .background(color),
                contentAlignment = Alignment.Center
            ) {
                Text(marker, color = Color.White, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
            }
            // A connector line is drawn under every step except the last, in the step colour at
            // reduced alpha.
            if (!isLast) {
                Box(Modifier.width(2.dp).height(34.dp).background(color.copy(alpha = 0.35f)))
            }
        }
        // Non-last steps get bottom padding that spaces them along the connector. The last step
        // gets none.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = if (isLast) 0.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(title, fontWeight = FontWeight.Bold, color = if (active) ink else mist, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = mist)
        }
    }
}

/**
 * Maps the status to a progress title. Any status other than the three listed falls back to the
 * submitted title.
 */
private fun appealProgressTitle(appeal: AppealSubTaskData): String {
    return when (appeal.status) {
        "processing" -> "客服审核中"
        "resolved", "rejected" -> "申诉已完成"
        else -> "已提交申诉"
    }
}

private fun appealResultTitle(appeal: AppealSubTaskData): String {
    return when {
        // appealResult is checked before status in each branch, so an approved appealResult wins
        // even when status is rejected. With neither hint, the generic finished title is used.
        appeal.appealResult == "approved" || appeal.status == "resolved" -> "申诉通过"
        appeal.appealResult == "rejected" || appeal.status == "rejected" -> "申诉未通过"
        else -> "申诉已完成"
    }
}

/**
 * processing uses brandPrimary and rejected uses priceRed. resolved and any other status get fixed
 * colours of their own.
 */
private fun appealProgressColor(appeal: AppealSubTaskData): Color {
    return when (appeal.status) {
        "processing" -> brandPrimary
        "resolved" -> Color(0xFF34C759)
        "rejected" -> priceRed
        else -> Color(0xFF007AFF)
    }
}

@Composable
private fun RejectAppealReasonDialog(
    order: ClaimedSubTaskSummary,
    isAppealing: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // The reason text starts empty again whenever another sub-task is shown.
    var appealReason by remember(order.subTaskId) { mutableStateOf("") }
    // Trimmed once per composition. The same value both gates the confirm button and is sent, so
    // surrounding spaces never reach onSubmit. A reason made only of spaces keeps the button
    // disabled.
    val submittedReason = appealReason.trim()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSubmit(submittedReason) },
                enabled = !isAppealing && submittedReason.isNotBlank()
            ) {
                // While an appeal runs, a spinner replaces the confirm label, and the text field
                // and cancel button are disabled too.
                if (isAppealing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = brandPrimary
                    )
                } else {
                    Text("提交并申请客服复核")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isAppealing) {
                Text("取消")
            }
        },
        title = { Text("提交审核申诉？") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "请说明你认为本次驳回需要客服复核的原因。提交后客服会看到子任务号、提交内容、驳回原因和申诉原因。",
                    color = ink,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = "驳回原因：${order.reviewRemark?.takeIf { it.isNotBlank() } ?: "--"}",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall
                )
                BountyTextField(
                    value = appealReason,
                    onValueChange = { appealReason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "申诉原因",
                    enabled = !isAppealing,
                    maxLines = 3
                )
            }
        },
        containerColor = surfaceBase,
        properties = bountyDialogProperties
    )
}

/**
 * OrdersScreen shows this while rejectAppealFeedback is non-null. Both the button and an outside
 * dismissal call onDismiss.
 */
@Composable
private fun RejectAppealSuccessDialog(
    feedback: RejectAppealFeedback,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了", fontWeight = FontWeight.Bold, color = success) } },
        title = { Text("申诉已提交", fontWeight = FontWeight.Bold, color = ink) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("客服会处理任务状态。联系时提供子任务号，方便客服核实提交内容和驳回原因。", color = ink, style = MaterialTheme.typography.bodyMedium)
                Text("子任务号：${feedback.subTaskNo}", color = ink, style = MaterialTheme.typography.bodyMedium)
                Text("客服联系方式", color = mist, style = MaterialTheme.typography.bodySmall)
                // SelectionContainer lets the user select and copy the contact text.
                SelectionContainer {
                    RejectAppealSuccessDialogContent(feedback)
                }
            }
        },
        containerColor = surfaceBase,
        properties = bountyDialogProperties,
    )
}

/**
 * ended and invalid share the muted tone. Any status not listed falls back to Info.
 */
private fun statusTone(status: String) = when (status) {
    "approved" -> StatusTone.Positive
    "pending_review" -> StatusTone.Attention
    "rejected_pending_confirm" -> StatusTone.Negative
    "appealed" -> StatusTone.Negative
    "ended", "invalid" -> StatusTone.Muted
    else -> StatusTone.Info
}

/**
 * An invalid order reads as cancelled only when the claimer cancelled it. Any status not listed is
 * shown as its raw code.
 */
private fun statusLabel(order: ClaimedSubTaskSummary) = when (order.subTaskStatus) {
    "pending_submit" -> "待提交"
    "pending_review" -> "待审核"
    "rejected_pending_confirm" -> "被驳回"
    "appealed" -> "申诉中"
    "approved" -> "已完成"
    "ended" -> "已结束"
    "invalid" -> if (order.invalidReason == "claimer_cancelled") "已取消" else "已结束"
    else -> order.subTaskStatus
}

/**
 * Turns an ISO-style timestamp into a short form. T becomes a space, everything from the first dot
 * is dropped, and at most 16 characters remain, so a yyyy-MM-ddTHH:mm:ss value keeps its date,
 * hour and minute.
 */
private fun String.shortDateTime(): String {
    val value = replace("T", " ").substringBefore(".").take(16)
    // A blank result becomes "--", so an empty input still shows a placeholder.
    return value.ifBlank { "--" }
}

// Shows the received-orders search, with its header and its result list.

@Composable
fun OrdersSearchScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onKeywordChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onClear: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenTask: (Int) -> Unit,
    onOpenSubmit: (Int) -> Unit,
    onCancelSubTask: (Int) -> Unit,
    onConfirmReject: (Int) -> Unit,
    onAppealReject: (Int, String) -> Unit
) {
    // Search keeps its own list state, separate from the per-tab states, so scrolling the results
    // does not move any tab list.
    val search = state.receivedOrderSearch
    val listState = rememberLazyListState()
    // Both search loading flags are merged into isBusy before being passed to the shared load-more
    // effect.
    SearchResultsLoadMoreEffect(
        listState = listState,
        itemCount = search.results.size,
        hasMore = search.hasMore,
        isBusy = search.isLoading || search.isLoadingMore,
        onLoadMore = onLoadMore
    )

    Column(Modifier.fillMaxSize()) {
        SearchScreenHeader(
            keyword = search.input,
            placeholder = "搜索任务标题、发布人或子任务编号",
            onBack = onBack,
            onKeywordChanged = onKeywordChanged,
            onSubmit = onSubmit,
            onClear = onClear
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            state = listState,
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Branch order matters: skeletons appear only on a first load with no results, then an
            // error card, then the empty state. Results are emitted outside this chain, so an
            // error card can sit above results already shown.
            if (search.isLoading && search.results.isEmpty()) {
                items(3, key = { "orders-search-loading-$it" }) { OrdersSkeletonCard() }
            } else if (search.error != null) {
                item(key = "orders-search-error") {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                        Text(search.error, modifier = Modifier.padding(14.dp), color = Danger, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else if (search.results.isEmpty()) {
                item(key = "orders-search-empty") {
                    // The hint differs before the first search (no submitted keyword) and after a
                    // search that matched nothing.
                    SearchResultsEmptyState(
                        keyword = search.keyword,
                        promptTitle = "输入后搜索接单任务",
                        promptDescription = "可按任务标题、发布人或子任务编号查找。"
                    )
                }
            }
            // Reuses the tab card, with the screen-wide in-flight flags taken from state.
            items(search.results, key = { it.subTaskId }) { item ->
                SearchResultRow(item, state, onOpenTask, onOpenSubmit, onCancelSubTask, onConfirmReject, onAppealReject)
            }
            // A small centred spinner shows while the next page of results loads.
            if (search.isLoadingMore) {
                item(key = "orders-search-loading-more") {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = brandPrimary, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}

// Details of one appeal: number and reason, then either the final result or the support contact.
@Composable
private fun AppealProgressDetailCard(appeal: AppealSubTaskData) {
    // Each row pairs a fixed label with a value that falls back to "--" when missing or blank.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, Radius.mdShape)
            .border(1.dp, mist.copy(alpha = 0.16f), Radius.mdShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        AppealDetailRow("\u7533\u8bc9\u5355\u53f7", appeal.appealNo ?: "--")
        AppealDetailRow("\u7533\u8bc9\u539f\u56e0", appeal.appealReason?.takeIf { it.isNotBlank() } ?: "--")
        // Finished appeals show the result, an optional non-blank explanation and a completion
        // time. Unfinished appeals show the support contact, and only when it is non-blank.
        if (appeal.isAppealFinished()) {
            AppealDetailRow("\u5904\u7406\u7ed3\u679c", appealResultTitle(appeal))
            appeal.resultReason?.takeIf { it.isNotBlank() }?.let { reason ->
                AppealDetailRow("\u5904\u7406\u8bf4\u660e", reason)
            }
            // handledAt wins when present. updatedAt is used only when handledAt is null.
            AppealDetailRow(
                "\u5b8c\u6210\u65f6\u95f4",
                appeal.handledAt?.shortDateTime() ?: appeal.updatedAt?.shortDateTime() ?: "--"
            )
        } else if (appeal.supportContact.isNotBlank()) {
            Text(
                text = "\u5ba2\u670d\u8054\u7cfb\u65b9\u5f0f",
                style = MaterialTheme.typography.bodySmall,
                color = mist
            )
            // Selectable, so the contact can be copied.
            SelectionContainer {
                Text(
                    text = appeal.supportContact,
                    style = MaterialTheme.typography.bodySmall,
                    color = ink
                )
            }
        }
    }
}

/**
 * Label above value in a small column. Used for every row of the appeal detail card.
 */
@Composable
private fun AppealDetailRow(
    label: String,
    value: String
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = mist
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = ink
        )
    }
}

/**
 * Both final statuses map to the last step, matching isAppealFinished. Any other status stays on
 * the first step.
 */
private fun appealProgressStepIndex(appeal: AppealSubTaskData): Int = when (appeal.status) {
    "rejected" -> 2
    "resolved" -> 2
    "processing" -> 1
    else -> 0
}

/**
 * Only these two statuses count as finished. processing and any unknown status do not.
 */
private fun AppealSubTaskData.isAppealFinished(): Boolean =
    status == "resolved" || status == "rejected"

private data class OrdersLoadMoreSample(
    val firstIndex: Int,
    val firstOffset: Int,
    val lastVisibleIndex: Int,
    val totalItemsCount: Int,
    val isListScrolling: Boolean,
)

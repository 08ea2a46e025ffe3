package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.SettlePagerWhenIdle
import com.solrelix.app.ui.receivedOrderBucket
import com.solrelix.app.ui.theme.brandPrimary
import kotlin.math.abs
import kotlinx.coroutines.flow.distinctUntilChanged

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
    // A status missing from the tabs makes indexOfFirst return -1, so the screen falls back to the
    // first tab ("all").
    val selectedPage = tabs.indexOfFirst { it.first == state.receivedOrderStatus }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = selectedPage) { tabs.size }
    // Read through updated state so the long-lived page collector below sees the latest status
    // without being restarted.
    val currentReceivedOrderStatus by rememberUpdatedState(state.receivedOrderStatus)
    // One LazyList state per tab so each keeps its own scroll position.
    val listStates = remember(tabs) { tabs.associate { it.first to LazyListState() } }
    val currentListState = listStates.getValue(tabs[selectedPage].first)
    val currentBucket = receivedOrderBucket(state, tabs[selectedPage].first)
    val rawCurrentListAtTop by remember(currentListState) {
        derivedStateOf {
            currentListState.firstVisibleItemIndex == 0 && currentListState.firstVisibleItemScrollOffset == 0
        }
    }
    // Pull-to-refresh only at the top of a loaded list while the pager is at rest.
    val canPullRefresh = rawCurrentListAtTop && !pagerState.isScrollInProgress && currentBucket.hasLoaded
    // The refresh callback may be kept across recompositions, so it reads the current value when
    // the pull is released, not the one from when it was created.
    val canPullRefreshState by rememberUpdatedState(canPullRefresh)
    val ordersPullRefreshState =
        androidx.compose.material.pullrefresh.rememberPullRefreshState(state.isLoadingOrders && canPullRefresh, {
            if (canPullRefreshState) onRefresh()
        })
    // Tapping the already-selected tab does not send a status change.
    val requestStatusChange = remember(state, onStatusChange) {
        { status: String ->
            if (status != state.receivedOrderStatus) onStatusChange(status)
        }
    }
    SettlePagerWhenIdle(pagerState)

    // Keep the pager in sync when the selected status changes outside a swipe. Only a neighbouring
    // page is animated; larger jumps snap straight to the target page.
    LaunchedEffect(selectedPage) {
        if (pagerState.currentPage != selectedPage) {
            if (abs(pagerState.currentPage - selectedPage) == 1) pagerState.animateScrollToPage(selectedPage)
            else pagerState.scrollToPage(selectedPage)
        }
    }
    // Report the page the pager moves to as the new status.
    LaunchedEffect(pagerState, tabs) {
        // Pages that match the current status are not reported, so a page change caused by the
        // sync effect above does not send the status back.
        snapshotFlow { pagerState.currentPage }.distinctUntilChanged().collect { page ->
            val newStatus = tabs[page].first
            val currentStatus = currentReceivedOrderStatus
            if (newStatus != currentStatus) onStatusChange(newStatus)
        }
    }
    // Infinite scroll: request the next page once per item count after the user scrolls down
    // near the end of the current list.
    LaunchedEffect(currentListState, state.receivedOrderStatus, currentBucket.orders.size, currentBucket.hasMore, state.isLoadingOrders, state.isLoadingMoreOrders) {
        // Starting from the current position makes the first emission after a restart count as no
        // movement, so a restart alone never loads more.
        var previousIndex = currentListState.firstVisibleItemIndex
        var previousOffset = currentListState.firstVisibleItemScrollOffset
        var hasUserScrolledDown = false
        var requestedForItemCount = -1
        snapshotFlow { currentListState.firstVisibleItemIndex to currentListState.firstVisibleItemScrollOffset }.distinctUntilChanged().collect { (index, offset) ->
            val scrolledIntoThreshold = index > previousIndex || (index == previousIndex && offset > previousOffset)
            if (scrolledIntoThreshold) hasUserScrolledDown = true
            // With 25 orders loading starts once the first visible index reaches 15; with 10 or
            // fewer, any downward scroll qualifies.
            val threshold = (currentBucket.orders.size - 10).coerceAtLeast(0)
            // Back at the top, loading waits for a new downward scroll.
            if (index == 0 && offset == 0) hasUserScrolledDown = false
            // Needs a fresh downward step past the threshold, and at most one request per item
            // count, while no load is running.
            if (requestedForItemCount != currentBucket.orders.size && hasUserScrolledDown && scrolledIntoThreshold && index >= threshold &&
                currentBucket.hasMore && !state.isLoadingOrders && !state.isLoadingMoreOrders
            ) { requestedForItemCount = currentBucket.orders.size; onLoadMore() }
            previousIndex = index
            previousOffset = offset
        }
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        OrdersHeader(
            tabs, selectedPage,
            { pagerState.currentPage + pagerState.currentPageOffsetFraction },
            state.receivedOrderBadgeCounts, requestStatusChange, onOpenSearch
        )
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                val pageStatus = tabs[page].first
                val pageBucket = receivedOrderBucket(state, pageStatus)
                OrdersPage(
                    orders = pageBucket.orders,
                    error = state.receivedOrderErrors[pageStatus],
                    submittingSubTask = state.isSubmittingSubTask,
                    cancellingSubTask = state.isCancellingSubTask,
                    appealingSubTask = state.isAppealingSubTask,
                    loading = state.isLoadingOrders && pageStatus == state.receivedOrderStatus &&
                        pageBucket.orders.isEmpty() && !pageBucket.hasLoaded,
                    loadingMore = state.isLoadingMoreOrders && pageStatus == state.receivedOrderStatus,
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

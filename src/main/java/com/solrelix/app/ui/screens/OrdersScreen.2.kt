package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.ui.components.BottomDock
import com.solrelix.app.ui.components.SearchIconButton
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.surfaceMuted

private fun isListAtTop(rawCurrentListAtTop: State<Boolean>): Boolean =
    rawCurrentListAtTop.value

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
            // Three fixed placeholders appear only while the first page loads and no rows exist
            // yet; the string keys keep them stable across recompositions.
            items(count = 3, key = { index -> "orders-skeleton-$index" }) {
                OrdersSkeletonCard()
            }
        } else if (orders.isEmpty() && showEmpty) {
            item(key = "orders-empty") {
                OrdersEmptyContent(loadError)
            }
        }
        // Rows are keyed by id, so duplicate ids in orders make LazyColumn throw; on an empty list
        // this emits nothing.
        items(orders, key = { order -> order.id }) { order ->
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
        // The loading-more row comes after the last order and can appear alongside real rows.
        if (isLoadingMore) {
            item(key = "orders-loading-more") {
                OrdersLoadingMoreIndicator()
            }
        }
    }
}

@Composable
private fun OrdersHeader(
    tabs: List<Pair<String, String>>,
    selectedIndex: Int,
    indicatorPosition: () -> Float,
    badgeCounts: Map<String, Int>,
    onStatusChange: (String) -> Unit,
    onOpenSearch: () -> Unit
) {
    // Background comes before statusBarsPadding, so the muted colour also fills the status bar
    // area.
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
        // weight(1f) gives the tabs whatever width the search button leaves.
        OrdersStatusTabs(tabs, selectedIndex, indicatorPosition, badgeCounts, onStatusChange, modifier = Modifier.weight(1f))
        SearchIconButton(onOpenSearch, "搜索我的接单")
    }
}

/*
 * Renders the search over the publisher's own tasks from state.publishedTaskSearch: a header that
 * edits and submits the keyword, then a lazy list of result rows with placeholder and footer
 * items. The list state is shared with SearchResultsLoadMoreEffect, which watches scrolling and
 * asks for the next page through onLoadMore. Each result row is drawn by one
 * PublishedSearchTaskItem built from the current results and every task callback.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.ErrorState
import com.solrelix.app.ui.components.ListLoadingFooter
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.SearchResultsEmptyState
import com.solrelix.app.ui.components.SearchResultsLoadMoreEffect
import com.solrelix.app.ui.components.SearchScreenHeader

/**
 * Search over the publisher's own tasks: a search header bound to publishedTaskSearch.input, then
 * the results as task cards with the same actions as the 已发布 tab. The next page is asked for near
 * the end of the list while more results exist and nothing is loading.
 */
@Composable
fun PublishedSearchScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onKeywordChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onClear: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenTask: (Int) -> Unit,
    onOpenSubTaskRecords: (Int, String) -> Unit,
    onClosePublisherTask: (Int) -> Unit,
    onCancelPendingPaymentTask: (Int) -> Unit,
    onPayTask: (Int, String) -> Unit,
    onRefundTask: (Int) -> Unit,
    onDeleteTask: (Int) -> Unit,
) {
    val search = state.publishedTaskSearch
    val listState = rememberLazyListState()
    // Both loading flags count as busy, so no next-page request is made during the first search or
    // while a page is already loading.
    SearchResultsLoadMoreEffect(
        listState = listState,
        itemCount = search.results.size,
        hasMore = search.hasMore,
        isBusy = search.isLoading || search.isLoadingMore,
        onLoadMore = onLoadMore,
    )
    val results = search.results
    // Rebuilt on each composition with the current results list; the items block below calls it
    // once per index.
    val rowContent = PublishedSearchTaskItem(
        items = results,
        state = state,
        onOpenTask = onOpenTask,
        onOpenSubTaskRecords = onOpenSubTaskRecords,
        onCloseTask = onClosePublisherTask,
        onCancelPendingPaymentTask = onCancelPendingPaymentTask,
        onPayTask = onPayTask,
        onRefundTask = onRefundTask,
        onDeleteTask = onDeleteTask,
    )

    Column(Modifier.fillMaxSize()) {
        SearchScreenHeader(
            keyword = search.input,
            placeholder = "搜索我发布的任务",
            onBack = onBack,
            onKeywordChanged = onKeywordChanged,
            onSubmit = onSubmit,
            onClear = onClear,
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            state = listState,
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only one placeholder item shows, and only with no results. A loading search comes
            // first, then an error, and otherwise the empty or prompt state keyed on
            // search.keyword. search.keyword is separate from the input field's text.
            if (results.isEmpty()) {
                val error = search.error
                when {
                    search.isLoading -> item(key = "published-search-loading") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LoadingFeedback() }
                    }
                    error != null -> item(key = "published-search-error") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { ErrorState(error) }
                    }
                    else -> item(key = "published-search-empty") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            SearchResultsEmptyState(
                                keyword = search.keyword,
                                promptTitle = "搜索我发布的任务",
                                promptDescription = "输入任务标题关键词后搜索。",
                            )
                        }
                    }
                }
            }
            // Row keys come from publisherTaskKey applied through ItemKey over results, so rows
            // keep their identity when a new page is appended.
            items(count = results.size, key = ItemKey(::publisherTaskKey, results)) { index -> rowContent.invoke(this, index) }
            // The footer goes after the existing rows while the next page loads; the first load
            // uses the placeholder item instead.
            if (search.isLoadingMore) {
                item(key = "published-search-loading-more") { ListLoadingFooter() }
            }
        }
    }
}

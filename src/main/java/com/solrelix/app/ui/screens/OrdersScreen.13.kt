package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.SearchResultsLoadMoreEffect
import com.solrelix.app.ui.components.SearchScreenHeader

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
    val search = state.receivedOrderSearch
    val listState = rememberLazyListState()
    // Both loading flags count as busy, so no further page is requested while a first search or
    // another page is still in flight.
    SearchResultsLoadMoreEffect(
        listState = listState,
        itemCount = search.results.size,
        hasMore = search.hasMore,
        isLoading = search.isLoading || search.isLoadingMore,
        onLoadMore = onLoadMore
    )

    Column(Modifier.fillMaxSize()) {
        SearchScreenHeader(
            query = search.input,
            placeholder = "搜索任务标题、发布人或子任务编号",
            onBack = onBack,
            onQueryChange = onKeywordChanged,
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
            // Placeholders show only while the list is empty. A reload that keeps old results
            // leaves those rows visible instead.
            if (search.isLoading && search.results.isEmpty()) {
                // String keys with a fixed prefix stay distinct from the Int ids used as result
                // keys.
                items(3, key = { "orders-search-loading-$it" }) { SearchLoadingPlaceholder() }
            } else if (search.error != null) {
                item(key = "orders-search-error") {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                        Text(search.error, modifier = Modifier.padding(14.dp), color = Danger, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else if (search.results.isEmpty()) {
                item(key = "orders-search-empty") {
                    // The hint differs before the first search and after a search that matched
                    // nothing.
                    SearchEmptyState(text = if (search.hasSearched) "没有匹配的接单任务" else "输入后搜索接单任务")
                }
            }
            // Results are emitted after whichever branch ran, so an error card sits above any
            // results still held. Each id must be unique in the list, since LazyColumn rejects
            // duplicate keys.
            items(search.results, key = { it.id }) { item ->
                SearchResultRow(item, state, onOpenTask, onOpenSubmit, onCancelSubTask, onConfirmReject, onAppealReject)
            }
            // The spinner row comes last, below the rows already loaded.
            if (search.isLoadingMore) {
                item(key = "orders-search-loading-more") {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = PrimarySoft, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}

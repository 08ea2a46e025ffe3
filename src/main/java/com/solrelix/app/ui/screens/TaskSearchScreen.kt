/*
 * Renders the search page for tasks and users, with the keyword header, the target tabs and one
 * pull-to-refresh list. Every per-target value (results, hasMore, loaded flag, error) is picked
 * from MainUiState by the selected TaskSearchTarget. The loading flags are shared by both targets.
 * Input never changes state here; edits, submits, tab switches, refreshes and page loads go out
 * through the callbacks, and the screen redraws from the next state. Task and user rows are
 * private composables that only format one item each.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.TaskSummary
import com.solrelix.app.data.model.UserPublicProfile
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.TaskSearchTarget
import com.solrelix.app.ui.components.ErrorState
import com.solrelix.app.ui.components.ListItemSkeleton
import com.solrelix.app.ui.components.ListLoadingFooter
import com.solrelix.app.ui.components.ProfileAvatar
import com.solrelix.app.ui.components.SearchResultsEmptyState
import com.solrelix.app.ui.components.SearchResultsLoadMoreEffect
import com.solrelix.app.ui.components.SearchScreenHeader
import com.solrelix.app.ui.components.StatusTextTabs
import com.solrelix.app.ui.components.TaskCoverArt
import com.solrelix.app.ui.components.pressableCard
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.priceRed
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceMuted
import java.util.Locale

/**
 * 搜索任务或用户。The search box holds state.taskSearchKeyword; the tabs below it pick the target
 * (任务/用户), and the list shows the results of that target: taskSearchResults or
 * userSearchResults. Pulling down calls onRefresh, scrolling near the end calls onLoadMore while
 * the target has more pages. A task row opens with onOpenTask(taskId), a user row with
 * onOpenUser(id).
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun TaskSearchScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearch: () -> Unit,
    onLoadMore: () -> Unit,
    onTargetChange: (TaskSearchTarget) -> Unit,
    onClearSearch: () -> Unit,
    onOpenTask: (Int) -> Unit,
    onOpenUser: (Int) -> Unit
) {
    val target = state.taskSearchTarget
    val isTasks = target == TaskSearchTarget.Tasks
    // isTasks picks which half of the state every value below reads, so a switch of target changes
    // all of them together.
    val resultCount = if (isTasks) state.taskSearchResults.size else state.userSearchResults.size
    val hasMore = if (isTasks) state.hasMoreTaskSearch else state.hasMoreUserSearch
    val loaded = if (isTasks) state.taskSearchLoaded else state.userSearchLoaded
    val error = if (isTasks) state.taskSearchError else state.userSearchError
    // Not keyed by target, so the same list state and scroll offset carry over when the tab
    // switches between tasks and users.
    val listState = rememberLazyListState()
    // The indicator spins only while rows are on screen; a first search shows skeleton rows.
    val refreshing = state.isLoadingTaskSearch && resultCount > 0
    val pullRefreshState = rememberPullRefreshState(refreshing = refreshing, onRefresh = onRefresh)

    // isBusy covers both a first load and a page load, so a further page is not requested while
    // either is still running.
    SearchResultsLoadMoreEffect(
        listState = listState,
        itemCount = resultCount,
        hasMore = hasMore,
        isBusy = state.isLoadingTaskSearch || state.isLoadingMoreTaskSearch,
        onLoadMore = onLoadMore
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceMuted)
    ) {
        // The placeholder follows the target, so it changes as soon as the tab does.
        SearchScreenHeader(
            keyword = state.taskSearchKeyword,
            placeholder = if (isTasks) "搜索任务标题或描述" else "搜索用户昵称",
            onBack = onBack,
            onKeywordChanged = onSearchChange,
            onSubmit = onSearch,
            onClear = onClearSearch,
            tabs = {
                StatusTextTabs(
                    tabs = TaskSearchTarget.entries.map { it.name to it.label },
                    selectedIndex = target.ordinal,
                    onTabClick = { index, _ ->
                        if (index != target.ordinal) onTargetChange(TaskSearchTarget.entries[index])
                    },
                    modifier = Modifier.padding(horizontal = Spacing.sm)
                )
            }
        )
        // weight(1f) gives the list all height left below the header, and pullRefresh on this Box
        // lets the pull gesture start anywhere over the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pullRefresh(pullRefreshState)
        ) {
            // navigationBarsPadding keeps the last rows above the system navigation bar; the 16.dp
            // bottom padding comes on top of that.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
                state = listState,
                contentPadding = PaddingValues(
                    start = Spacing.md,
                    top = Spacing.sm,
                    end = Spacing.md,
                    bottom = 16.dp
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The branches are checked in order, and each needs zero results, so with results
                // none of them shows. For example, loading with zero results shows skeletons even
                // when an older error is still set.
                when {
                    state.isLoadingTaskSearch && resultCount == 0 -> {
                        // Three placeholder rows with fixed keys stand in for the results during a
                        // first search.
                        items(count = 3, key = { index -> "search-skeleton-$index" }) {
                            ListItemSkeleton()
                        }
                    }
                    // A blank error string counts as no error, so the empty prompt shows instead.
                    !error.isNullOrBlank() && resultCount == 0 -> {
                        item(key = "search-error") {
                            ErrorState(error, modifier = Modifier.fillMaxWidth().padding(top = 48.dp))
                        }
                    }
                    // Until a search of this target has finished, the prompt is shown rather than
                    // a no-results message.
                    resultCount == 0 -> {
                        item(key = "search-empty") {
                            SearchResultsEmptyState(
                                keyword = if (loaded) state.taskSearchKeyword else "",
                                promptTitle = if (isTasks) "搜索任务" else "搜索用户",
                                promptDescription = if (isTasks) "输入关键词查找任务。" else "输入昵称查找用户。"
                            )
                        }
                    }
                }
                // The rows follow the when block; the "task-" and "user-" prefixes keep their keys
                // apart from the fixed "search-…" keys, and each id must be unique within its list
                // because LazyColumn rejects duplicate keys.
                if (isTasks) {
                    items(state.taskSearchResults, key = { "task-${it.taskId}" }) { task ->
                        TaskSearchResultRow(task = task, onClick = { onOpenTask(task.taskId) })
                    }
                } else {
                    items(state.userSearchResults, key = { "user-${it.id}" }) { user ->
                        UserSearchResultRow(user = user, onClick = { onOpenUser(user.id) })
                    }
                }
                // The footer reads the shared page-loading flag, so it shows under whichever
                // target is selected.
                if (state.isLoadingMoreTaskSearch) {
                    item(key = "search-loading-more") { ListLoadingFooter() }
                }
            }
            // Drawn after the list, so it sits over the rows at the top; scale = false keeps its
            // size fixed during the pull.
            PullRefreshIndicator(
                refreshing = refreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = Color.White,
                contentColor = brandPrimary,
                scale = false
            )
        }
    }
}

/**
 * Task result: cover, title, publisher, unit price and remaining places ("已结束" once the task has
 * ended or claiming has closed).
 */
@Composable
private fun TaskSearchResultRow(task: TaskSummary, onClick: () -> Unit) {
    // Either flag marks the task as over, and then the row shows "已结束" instead of the remaining
    // count.
    val taskEnded = task.isEnded || task.isClaimClosed
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.smShape)
            .background(surfaceBase)
            .pressableCard(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TaskCoverArt(
            title = task.title,
            description = task.description,
            imageUrl = task.coverUrl,
            modifier = Modifier.size(64.dp),
            shape = Radius.xsShape
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = task.title,
                color = ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Heading.cardTitle
            )
            // A blank publisher nickname falls back to "匿名发布".
            Text(
                text = task.publisherNickname.ifBlank { "匿名发布" },
                color = mist,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shown with two decimals by toCurrency, e.g. 8.0 as "¥8.00".
                Text(
                    text = task.unitPrice.toCurrency(),
                    color = priceRed,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = if (taskEnded) "已结束" else "剩余 ${task.remainingCount} 份",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * User result: avatar, nickname and a line of region and bio (or the follower count when both are
 * blank).
 */
@Composable
private fun UserSearchResultRow(user: UserPublicProfile, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.smShape)
            .background(surfaceBase)
            .pressableCard(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ProfileAvatar(avatarUrl = user.avatarUrl, nickname = user.nickname, size = 44.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank nickname falls back to "匿名用户"; the avatar above still gets the raw nickname.
            Text(
                text = user.nickname.ifBlank { "匿名用户" },
                color = ink,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Null or blank region and bio are dropped before joining. For example, region "上海"
            // with a blank bio gives "上海"; both blank give an empty join, so the line falls back
            // to "粉丝 12" for 12 followers.
            Text(
                text = listOfNotNull(user.region?.takeIf { it.isNotBlank() }, user.bio?.takeIf { it.isNotBlank() })
                    .joinToString(" · ")
                    .ifBlank { "粉丝 ${user.followerCount}" },
                color = mist,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Locale.US keeps the decimal separator a dot on every device. For example, 12.5 becomes "¥12.50".
 */
private fun Double.toCurrency(): String = String.format(Locale.US, "¥%.2f", this)

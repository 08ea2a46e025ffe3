/*
 * Renders the task square, the main task feed: sort tabs and a search button on top, then one
 * pull-to-refresh list of announcements and task cards. The feed shown is the bucket for the
 * selected TaskSquareSort, and its error is looked up in taskFeedErrors by the sort's apiValue.
 * Announcements listed in dismissedAnnouncementIds are filtered out on every composition, so a
 * dismissal takes effect once the state records it. Sort changes, dismissals, refreshes, page
 * loads and opening a task all leave through callbacks. The private card and header composables
 * only lay out one item or row each.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.Announcement
import com.solrelix.app.data.model.TaskSummary
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.TaskSquareSort
import com.solrelix.app.ui.components.BottomDock
import com.solrelix.app.ui.components.EmptyState
import com.solrelix.app.ui.components.ErrorState
import com.solrelix.app.ui.components.ListLoadingFooter
import com.solrelix.app.ui.components.ProfileAvatar
import com.solrelix.app.ui.components.SearchIconButton
import com.solrelix.app.ui.components.SearchResultsLoadMoreEffect
import com.solrelix.app.ui.components.StatusTextTabs
import com.solrelix.app.ui.components.TaskCardSkeleton
import com.solrelix.app.ui.components.TaskCoverArt
import com.solrelix.app.ui.components.deadlineDisplay
import com.solrelix.app.ui.components.pressableCard
import com.solrelix.app.ui.components.toCompactCount
import com.solrelix.app.ui.taskFeedBucket
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.brandPrimarySoft
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.priceRed
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import java.util.Locale

/**
 * Shared by the skeleton cards and the real card cover, so the skeletons take the same height as
 * the cards that replace them.
 */
private val TaskCoverHeight = 150.dp

/**
 * 任务广场：排序标签 (TaskSquareSort) 与搜索按钮在上，未关闭的公告和当前排序的任务卡片在下。
 * The feed is state.taskFeedBucket() for state.taskFeedSort. Skeleton cards show while that bucket
 * has never loaded; pulling down calls onRefresh, and scrolling near the end calls onLoadMore while
 * the bucket has more pages. The bottom padding leaves room for the bottom dock drawn over this
 * route.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun TaskSquareScreen(
    state: MainUiState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectSort: (TaskSquareSort) -> Unit,
    onDismissAnnouncement: (Int) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenTask: (Int) -> Unit
) {
    val sort = state.taskFeedSort
    val bucket = state.taskFeedBucket()
    // Errors are stored per sort under apiValue, so a failure in one sort does not show under
    // another.
    val error = state.taskFeedErrors[sort.apiValue]
    // Only announcements whose id is not among the dismissed ids are shown; an empty announcement
    // list adds no rows.
    val announcements = state.announcements.filter { it.id !in state.dismissedAnnouncementIds }
    // One list state per sort, so switching the sort starts that feed from its top. It is saveable,
    // so coming back from another tab restores the scroll position.
    val listState = rememberSaveable(sort, saver = LazyListState.Saver) { LazyListState() }
    // The indicator spins only for a refresh of a feed already shown; the first load shows the
    // skeleton cards instead.
    val refreshing = state.isLoadingTasks && bucket.hasLoaded
    // Bound to the same refreshing value as the indicator below, so the gesture and the spinner
    // agree.
    val pullRefreshState = rememberPullRefreshState(refreshing = refreshing, onRefresh = onRefresh)

    // Paging reads only the current bucket: its task count, its hasMore flag, and either loading
    // flag as busy.
    SearchResultsLoadMoreEffect(
        listState = listState,
        itemCount = bucket.tasks.size,
        hasMore = bucket.hasMore,
        isBusy = state.isLoadingTasks || state.isLoadingMoreTasks,
        onLoadMore = onLoadMore
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceMuted)
    ) {
        // The header stays outside the pull-refresh Box, so pulling moves only the list.
        TaskSquareHeader(sort = sort, onSelectSort = onSelectSort, onOpenSearch = onOpenSearch)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pullRefresh(pullRefreshState)
        ) {
            // Spacing.listGap separates every item, announcements and task cards alike.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = Spacing.md,
                    top = Spacing.sm,
                    end = Spacing.md,
                    bottom = BottomDock.gap(16.dp)
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.listGap)
            ) {
                // Announcements come first, above skeletons, errors or tasks, so they show in
                // every feed state.
                items(announcements, key = { "announcement-${it.id}" }) { announcement ->
                    AnnouncementCard(
                        announcement = announcement,
                        onDismiss = { onDismissAnnouncement(announcement.id) }
                    )
                }
                when {
                    // Keyed on hasLoaded, not on the task count. For example, refreshing a loaded
                    // but empty feed shows the empty state with the spinner rather than skeletons.
                    state.isLoadingTasks && !bucket.hasLoaded -> {
                        items(count = 3, key = { index -> "task-skeleton-$index" }) {
                            TaskCardSkeleton(coverHeight = TaskCoverHeight)
                        }
                    }
                    // An error replaces the feed only when there is nothing to show; loaded
                    // cards stay visible after a failed refresh.
                    error != null && bucket.tasks.isEmpty() -> {
                        item(key = "task-error") {
                            ErrorState(error, modifier = Modifier.fillMaxWidth().padding(top = 48.dp))
                        }
                    }
                    // Only after a load has finished, so an empty bucket that never loaded and is
                    // not loading shows nothing here.
                    bucket.hasLoaded && bucket.tasks.isEmpty() -> {
                        item(key = "task-empty") {
                            EmptyState(
                                "暂时还没有任务",
                                modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                                icon = Icons.Rounded.Inbox
                            )
                        }
                    }
                }
                // Keys are the Int taskId itself, which never equals the String keys of the other
                // items, but each taskId must be unique in the bucket because LazyColumn rejects
                // duplicate keys.
                items(bucket.tasks, key = { it.taskId }) { task ->
                    TaskSquareCard(task = task, onClick = { onOpenTask(task.taskId) })
                }
                // The footer sits after the last card while the next page loads.
                if (state.isLoadingMoreTasks) {
                    item(key = "task-loading-more") { ListLoadingFooter() }
                }
            }
            // Drawn over the list at the top centre; scale = false keeps the spinner at full size
            // during the pull.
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
 * Title row and the sort tabs with the search button beside them. Tapping the selected sort again
 * sends nothing.
 */
@Composable
private fun TaskSquareHeader(
    sort: TaskSquareSort,
    onSelectSort: (TaskSquareSort) -> Unit,
    onOpenSearch: () -> Unit
) {
    // statusBarsPadding keeps the title below the status bar, and the surfaceMuted background
    // matches the list.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceMuted)
            .statusBarsPadding()
            .padding(start = Spacing.sm, end = Spacing.md, top = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm)
    ) {
        // The extra horizontal padding is added to the column's start padding.
        Text(
            text = "任务广场",
            modifier = Modifier.padding(horizontal = Spacing.sm),
            color = textPrimary,
            style = Heading.page,
            fontWeight = FontWeight.Bold
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs)
        ) {
            // Tabs follow TaskSquareSort declaration order, so the tab index equals the sort's
            // ordinal; each tab key is its apiValue.
            StatusTextTabs(
                tabs = TaskSquareSort.entries.map { it.apiValue to it.label },
                selectedIndex = sort.ordinal,
                onTabClick = { index, _ ->
                    if (index != sort.ordinal) onSelectSort(TaskSquareSort.entries[index])
                },
                modifier = Modifier.weight(1f)
            )
            // Placed after the weighted tabs, so it keeps its own width at the end of the row.
            SearchIconButton(onOpenSearch, "搜索任务")
        }
    }
}

/**
 * One active announcement: title, content and a close button that dismisses it.
 */
@Composable
private fun AnnouncementCard(announcement: Announcement, onDismiss: () -> Unit) {
    // There is no end padding; the close button sits at the right edge of the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.mdShape)
            .background(brandPrimarySoft)
            .padding(start = Spacing.md, top = Spacing.sm, bottom = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null description marks the icon as decorative, so it is not read out on its own.
        Icon(
            imageVector = Icons.Rounded.Campaign,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = brandPrimary
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = announcement.title,
                color = ink,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The content is cut to three lines with an ellipsis; the title above is cut to one.
            Text(
                text = announcement.content,
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Only sends the announcement's id upward; the card disappears once that id is in
        // dismissedAnnouncementIds.
        IconButton(onClick = onDismiss) {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "关闭公告",
                modifier = Modifier.size(18.dp),
                tint = mist
            )
        }
    }
}

/**
 * Feed card: cover, title, unit price with remaining places (or "已结束" once the task has ended or
 * claiming has closed), then publisher, claim deadline and view count.
 */
@Composable
private fun TaskSquareCard(task: TaskSummary, onClick: () -> Unit) {
    // Either flag ends the task for display, and then the price row shows "已结束" instead of the
    // remaining count.
    val taskEnded = task.isEnded || task.isClaimClosed
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.lgShape)
            .background(surfaceBase)
            .pressableCard(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm)
    ) {
        // Only the top corners are rounded, matching the card's lgShape clip, so the cover fills
        // the card's top edge.
        TaskCoverArt(
            title = task.title,
            description = task.description,
            imageUrl = task.coverUrl,
            modifier = Modifier
                .fillMaxWidth()
                .height(TaskCoverHeight),
            shape = RoundedCornerShape(topStart = Radius.lg, topEnd = Radius.lg)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.md, end = Spacing.md, bottom = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The feed card allows two title lines, where the search row allows one.
            Text(
                text = task.title,
                color = ink,
                style = Heading.cardTitle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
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
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar gets the raw nickname even when the text beside it shows the
                // fallback.
                ProfileAvatar(
                    avatarUrl = task.publisherAvatarUrl,
                    nickname = task.publisherNickname,
                    size = 20.dp
                )
                // fill = false with the equally weighted Spacer caps a long nickname at its share
                // of the free width and ellipsizes it, so the deadline and view count always keep
                // their full width.
                Text(
                    text = task.publisherNickname.ifBlank { "匿名发布" },
                    modifier = Modifier.weight(1f, fill = false),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.weight(1f))
                // Without a separate claim deadline, claiming closes at the submit deadline.
                Text(
                    text = "截止 ${(task.claimDeadlineAt ?: task.deadlineAt).deadlineDisplay()}",
                    color = mist,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1
                )
                // The view count is shortened by toCompactCount before " 浏览" is appended.
                Text(
                    text = "${task.viewCount.toCompactCount()} 浏览",
                    color = mist,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Locale.US keeps the decimal separator a dot on every device. For example, 12.5 becomes "¥12.50".
 */
private fun Double.toCurrency(): String = String.format(Locale.US, "¥%.2f", this)

package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.TaskSquareScreen

/**
 * Content of the task square route. Feed callbacks are sent to onAction; the search button opens
 * task_search, and opening a task sends LoadTaskDetail before navigating to detail/{taskId}.
 */
@Suppress("FunctionName")
internal fun SquareContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    TaskSquareScreen(
        state = state,
        onRefresh = RefreshTasksCallback(onAction),
        onLoadMore = LoadMoreTasksCallback(onAction),
        onSelectSort = TaskFeedSortChangedCallback(onAction),
        onDismissAnnouncement = DismissAnnouncementCallback(onAction),
        onOpenSearch = TaskSearchNavigator(navController),
        onOpenTask = OpenTaskDetailAction(onAction, navController)
    )
}

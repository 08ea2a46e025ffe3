package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.TaskSearchScreen

/**
 * Route body for task search; callbacks dispatch MainAction or navigate through the shared
 * controller.
 */
internal class TaskSearchRouteContent(
    private val onAction: (MainAction) -> Unit,
    private val state: MainUiState,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Keyed on Unit, so the Tasks tab is selected once on entry, not on every recomposition.
        LaunchedEffect(Unit) { onAction(MainAction.SelectTab(MainTab.Tasks)) }
        // Back pops to the Tasks route but keeps it. Refresh and search send the same action, and
        // clearing sends an empty keyword.
        TaskSearchScreen(
            state = state,
            onBack = { navController.popBackStack(MainRoute.Tasks.route, false) },
            onRefresh = { onAction(MainAction.RefreshEntryTasks) },
            onSearchChange = { onAction(MainAction.EntryTaskKeywordChanged(it)) },
            onSearch = { onAction(MainAction.RefreshEntryTasks) },
            onLoadMore = { onAction(MainAction.LoadMoreEntryTasks) },
            onLevelChange = { onAction(MainAction.EntryTaskLevelFilterChanged(it)) },
            onClearSearch = { onAction(MainAction.EntryTaskKeywordChanged("")) },
            onOpen = {
                onAction(MainAction.OpenEntryTaskDetail(it))
                navController.navigate("task/$it")
            },
            onUser = {
                onAction(MainAction.LoadUserProfile(it))
                navController.navigate("user/$it")
            }
        )
    }
}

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
@Suppress("FunctionName")
internal fun TaskSearchContent(
    onAction: (MainAction) -> Unit,
    state: MainUiState,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // Keyed on Unit, so EnsureSearchLoaded is sent once on entry, not on every recomposition.
    LaunchedEffect(Unit, block = EnsureSearchLoadedEffect(onAction))
    // Back pops one entry. Opening a task or a user sends its load action before navigating.
    TaskSearchScreen(
        state = state,
        onBack = NavigateBackAction(navController),
        onRefresh = RefreshTaskSearchAction(onAction),
        onSearchChange = SearchChangedAction(onAction),
        onSearch = SubmitSearchAction(onAction),
        onLoadMore = LoadMoreTaskSearchAction(onAction),
        onTargetChange = TaskSearchTargetAction(onAction),
        onClearSearch = ClearSearchAction(onAction),
        onOpenTask = OpenTaskDetailAction(onAction, navController),
        onOpenUser = OpenUserProfileAction(onAction, navController)
    )
}

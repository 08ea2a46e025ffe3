/*
 * Returns the composable content for the task-detail route: it parses the task id, requests its
 * detail when another task is selected, and turns screen callbacks into MainAction dispatches or
 * navigation.
 */
package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.TaskDetailScreen

/**
 * A "taskId" of "42" loads task 42 unless it is already selected; a missing or non-numeric id
 * becomes 0 and loads nothing.
 */
@Suppress("FunctionName")
internal fun TaskDetailContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    // Coming back to this entry from another task's detail loads this entry's task again.
    val taskId = backStackEntry.arguments?.getString("taskId")?.toIntOrNull() ?: 0
    LaunchedEffect(taskId) { if (taskId > 0 && state.selectedTask?.taskId != taskId) onAction(MainAction.LoadTaskDetail(taskId)) }
    TaskDetailScreen(
        state = state,
        onBack = { navController.popBackStack() },
        onClaimTask = { taskId -> onAction(MainAction.ClaimTask(taskId)) },
        onClaimSuccessDismiss = { onAction(MainAction.ClearClaimedTaskFeedback) },
        onOpenOrders = {
            navController.navigate(MainTab.Orders.route) {
                launchSingleTop = true
                // Pops to the start destination, saving popped entries' state for later restoring;
                // launchSingleTop avoids stacking a duplicate Orders entry.
                popUpTo(navController.graph.findStartDestination().id) {
                    saveState = true
                }
            }
        },
        onToggleFavorite = { taskId -> onAction(MainAction.ToggleFavorite(taskId)) },
        onOpenPublisher = { userId ->
            onAction(MainAction.LoadUserProfile(userId))
            navController.navigate("user/$userId")
        }
    )
}

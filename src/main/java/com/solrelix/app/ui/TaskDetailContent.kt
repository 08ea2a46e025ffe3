package com.solrelix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.TaskDetailScreen

@Composable
fun TaskDetailContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController
) {
    TaskDetailScreen(
        state = state,
        onBack = { navController.popBackStack() },
        onClaimTask = { taskId -> onAction(MainAction.ClaimTask(taskId)) },
        onClearClaimedTaskFeedback = { onAction(MainAction.ClearClaimedTaskFeedback) },
        onOpenOrders = {
            navController.navigate(MainTab.Orders.route) {
                // If Orders is already on top, that entry is reused instead of a second copy being
                // pushed.
                launchSingleTop = true
                // Pops everything above the start destination and saves its state, so Orders opens
                // like a tab switch rather than a deeper screen.
                popUpTo(navController.graph.findStartDestination().id) {
                    saveState = true
                }
            }
        },
        onToggleFavorite = { taskId -> onAction(MainAction.ToggleFavorite(taskId)) },
        onOpenUser = { userId ->
            onAction(MainAction.LoadUserProfile(userId))
            navController.navigate("user/$userId")
        }
    )
}

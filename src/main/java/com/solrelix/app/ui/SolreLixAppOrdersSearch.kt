package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.OrdersSearchScreen

@Composable
private fun AnimatedContentScope.SolreLixAppOrdersSearch(
    backStackEntry: NavBackStackEntry,
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController
) {
    OrdersSearchScreen(
        state = state,
        onBack = { navController.popBackStack() },
        onQueryChange = { onAction(MainAction.UpdateOrdersSearchQuery(it)) },
        onClearHistory = { onAction(MainAction.ClearOrdersSearchHistory) },
        onRefresh = {
            onAction(MainAction.LoadActiveOrders)
            onAction(MainAction.LoadCompletedOrders)
        },
        onDismissTaskDetail = { onAction(MainAction.DismissTaskDetailDialog) },
        onOpenOrder = { taskId ->
            onAction(MainAction.OpenTaskDetail(taskId))
            navController.navigate("run") {
                // Also removes the search screen, so Back from run goes past search instead of
                // returning to it.
                popUpTo("orders_search") { inclusive = true }
            }
        },
        onOpenTask = { taskId ->
            navController.navigate("task_detail/$taskId")
        },
        onSortChange = { onAction(MainAction.UpdateOrdersSearchSort(it)) },
        onStatusFilterChange = { onAction(MainAction.UpdateOrdersSearchStatus(it)) },
        onPayTask = { taskId, method -> onAction(MainAction.PayTask(taskId, method)) }
    )
}

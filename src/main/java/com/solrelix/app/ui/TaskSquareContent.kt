package com.solrelix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.TaskSquareScreen

@Composable
fun TaskSquareContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController
) {
    // Actions are passed to onAction. Back pops one entry off the navigation stack.
    TaskSquareScreen(
        state = state,
        onRefresh = { onAction(MainAction.RefreshSquare) },
        onBack = { navController.popBackStack() },
        onSelectSort = { onAction(MainAction.SetSort(it)) },
        onQueryChange = { onAction(MainAction.SetQuery(it)) },
        onSearch = { onAction(MainAction.Search) },
        onOpenTask = { taskId ->
            onAction(MainAction.LoadTaskDetail(taskId))
            navController.navigate("task/$taskId")
        }
    )
}

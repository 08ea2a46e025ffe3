package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.FavoritesScreen

private class FavoritesDestination(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FavoritesScreen(
            state = state,
            onBack = { navController.popBackStack() },
            onOpenTask = { taskId ->
                onAction(MainAction.LoadTaskDetail(taskId))
                navController.navigate("detail/$taskId")
            },
            onToggleFavorite = remember(onAction) { { taskId -> onAction(MainAction.ToggleFavorite(taskId)) } },
        )
    }
}

/*
 * Builds the favorites route's content, wiring the favorites screen's back, open and
 * favorite-toggle events to navigation and the main action sink.
 */
package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.FavoritesScreen

/**
 * Opening a task dispatches LoadTaskDetail before navigating to "detail/$taskId", so the load
 * starts before the detail screen shows. The toggle lambda is remembered per onAction, so it keeps
 * the same instance across recompositions while the sink is unchanged.
 */
@Suppress("FunctionName")
internal fun FavoritesContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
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

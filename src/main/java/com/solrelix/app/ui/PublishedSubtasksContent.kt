package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.PublishedSubTaskRecordsScreen
import kotlin.text.toIntOrNull

/**
 * Content of the published sub-task records route; task id and status come from the path.
 */
@Suppress("FunctionName")
internal fun PublishedSubtasksContent(
    state: MainUiState,
    navController: NavHostController,
    onAction: (MainAction) -> Unit
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    // A missing or non-numeric "taskId" argument becomes 0 (e.g. "abc" -> 0), so the screen
    // always gets an Int.
    val taskId = backStackEntry.arguments?.getString("taskId")?.toIntOrNull() ?: 0
    // With no "status" argument, the records default to the "all" filter.
    val status = backStackEntry.arguments?.getString("status") ?: "all"
    PublishedSubTaskRecordsScreen(
        state = state,
        taskId = taskId,
        status = status,
        onBack = { navController.popBackStack() },
        onProfileClick = { userId ->
            onAction(MainAction.LoadUserProfile(userId))
            navController.navigate("user/$userId")
        }
    )
}

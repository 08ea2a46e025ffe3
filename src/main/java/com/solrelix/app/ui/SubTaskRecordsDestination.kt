package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.PublishedSubTaskRecordsScreen
import kotlin.text.toIntOrNull

class SubTaskRecordsDestination(
    private val state: MainUiState,
    private val navController: NavHostController,
    private val onAction: (MainAction) -> Unit
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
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
}

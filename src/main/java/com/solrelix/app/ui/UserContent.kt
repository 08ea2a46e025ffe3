/*
 * Builds the user profile route content: the user id from the path drives a profile load, and the
 * screen's callbacks pop back, toggle follow, open the following or followers relations route, or
 * open a task.
 */
package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.UserProfileScreen

/**
 * A missing or non-numeric userId becomes 0, and then no load is sent; the load runs again only
 * when userId changes.
 */
@Suppress("FunctionName")
internal fun UserContent(
    onAction: (MainAction) -> Unit,
    state: MainUiState,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val userId = backStackEntry.arguments?.getString("userId")?.toIntOrNull() ?: 0
    LaunchedEffect(userId) { if (userId > 0) onAction(MainAction.LoadUserProfile(userId)) }
    UserProfileScreen(state, { navController.popBackStack() }, { id -> onAction(MainAction.ToggleFollow(id)) }, { id -> navController.navigate("relations/${id}/${UserRelationType.Following.routeValue}") }, { id -> navController.navigate("relations/${id}/${UserRelationType.Followers.routeValue}") }, { taskId ->
        onAction(MainAction.LoadTaskDetail(taskId))
        navController.navigate("detail/$taskId")
    })
}

/*
 * Builds the relations route content: it reads a user id and a relation type from the path and
 * shows that user's relation list, with callbacks for back, opening a profile, toggling follow and
 * loading more.
 */
package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.UserRelationsScreen

/**
 * A missing or non-numeric userId becomes 0, and then no load is sent; the load runs again only
 * when userId or type changes.
 */
@Suppress("FunctionName")
internal fun RelationsContent(
    onAction: (MainAction) -> Unit,
    state: MainUiState,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val userId = backStackEntry.arguments?.getString("userId")?.toIntOrNull() ?: 0
    val type = userRelationTypeFromRoute(backStackEntry.arguments?.getString("type"))
    LaunchedEffect(userId, type) { if (userId > 0) onAction(MainAction.LoadUserRelations(userId, type)) }
    UserRelationsScreen(state, { navController.popBackStack() }, { openedUserId ->
        onAction(MainAction.LoadUserProfile(openedUserId))
        navController.navigate("user/$openedUserId")
    }, { id -> onAction(MainAction.ToggleFollow(id)) }, { onAction(MainAction.LoadMoreUserRelations) })
}

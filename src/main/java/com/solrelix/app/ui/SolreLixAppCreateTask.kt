package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.CreateTaskScreen

/**
 * Passes the shared action callback straight to the screen and handles only Back, by popping the
 * stack.
 */
@Composable
private fun AnimatedContentScope.SolreLixAppCreateTask(
    backStackEntry: NavBackStackEntry,
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController
) {
    CreateTaskScreen(
        state = state,
        onAction = onAction,
        onBack = { navController.popBackStack() }
    )
}

package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.CreateTaskScreen

/**
 * Returns the content lambda of the publish route. It passes the shared action callback straight
 * to the screen and handles only Back, by popping the stack.
 */
@Suppress("FunctionName")
internal fun PublishContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    CreateTaskScreen(
        state = state,
        onAction = onAction,
        onBack = { navController.popBackStack() }
    )
}

package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.FeedbackScreen

/**
 * Returns the content lambda of the feedback route.
 */
@Suppress("FunctionName")
internal fun FeedbackContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // Feedback submissions go straight to the main action sink. Back builds a new
    // FeedbackBackAction on every recomposition.
    FeedbackScreen(
        state = state,
        onAction = onAction,
        onBack = FeedbackBackAction(navController),
    )
}

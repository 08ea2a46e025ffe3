package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.FeedbackScreen

internal class FeedbackDestination(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Feedback submissions go straight to the main action sink. Back builds a new
        // FeedbackBackAction on every recomposition.
        FeedbackScreen(
            state = state,
            onSubmitFeedback = onAction,
            onBack = FeedbackBackAction(navController),
        )
    }
}

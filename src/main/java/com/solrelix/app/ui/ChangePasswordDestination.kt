package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.ChangePasswordScreen

internal class ChangePasswordDestination(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Back only pops this screen. A finished change goes to auth and clears the stack through
        // the start destination.
        ChangePasswordScreen(
            state = state,
            onAction = onAction,
            onBack = ChangePasswordBackAction(navController),
            onPasswordChanged = ChangePasswordDoneAction(navController),
        )
    }
}

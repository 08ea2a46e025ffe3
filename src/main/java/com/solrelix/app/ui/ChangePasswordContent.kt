package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.ChangePasswordScreen

/**
 * Returns the content lambda of the change-password route.
 */
@Suppress("FunctionName")
internal fun ChangePasswordContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // Back only pops this screen. A finished change goes to auth and clears the stack through
    // the start destination.
    ChangePasswordScreen(
        state = state,
        onAction = onAction,
        onBack = ChangePasswordBackAction(navController),
        onPasswordChanged = ChangePasswordDoneAction(navController),
    )
}

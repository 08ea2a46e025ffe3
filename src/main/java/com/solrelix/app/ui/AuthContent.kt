package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solrelix.app.ui.screens.AuthScreen

/**
 * Returns the content lambda of the auth route. It takes no navController: leaving auth follows
 * the session and loginSuccessSignal in state (SolreLixApp), not a navigate call from here.
 */
@Suppress("FunctionName")
internal fun AuthContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    AuthScreen(state = state, onAction = onAction)
}

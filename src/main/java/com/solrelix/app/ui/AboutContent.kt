package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.AboutScreen
import com.solrelix.app.update.AppUpdateInstallState
import com.solrelix.app.update.AppUpdateInstaller

/**
 * Returns the content lambda of the about route. The start action captures the state passed to
 * this composition, so it reads that snapshot's appVersionInfo.
 */
@Suppress("FunctionName")
internal fun AboutContent(
    state: MainUiState,
    updateInstallState: MutableState<AppUpdateInstallState>,
    updateInstaller: AppUpdateInstaller,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    AboutScreen(
        state = state,
        installState = updateInstallState.value,
        onUpdate = AboutStartUpdateAction(state, updateInstaller),
        onCancelUpdate = AboutCancelUpdateAction(updateInstaller),
        onBack = AboutBackAction(navController),
    )
}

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
 * The start action captures the state passed to this composition, so it reads that snapshot's
 * appVersionInfo.
 */
internal class AboutDestination(
    private val state: MainUiState,
    private val updateInstallState: MutableState<AppUpdateInstallState>,
    private val updateInstaller: AppUpdateInstaller,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AboutScreen(
            state = state,
            updateInstallState = updateInstallState.value,
            onStartUpdate = AboutStartUpdateAction(state, updateInstaller),
            onCancelUpdate = AboutCancelUpdateAction(updateInstaller),
            onBack = AboutBackAction(navController),
        )
    }
}

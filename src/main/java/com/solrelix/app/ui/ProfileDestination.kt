package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.ProfileScreen

/**
 * Wires ProfileScreen to the shared UI state, the action dispatcher and the nav controller.
 */
private class ProfileDestination(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on onAction, so the same instance survives recompositions until the dispatcher
        // itself changes.
        val onClaimDailyCheckIn = remember(onAction) {
            ProfileCallback7(onAction = onAction)
        }
        val onRefreshProfileHub = remember(onAction) {
            ProfileCallback8(onAction = onAction)
        }
        // Only these two callbacks are remembered. The others are rebuilt on every recomposition,
        // so ProfileScreen gets new instances each time.
        ProfileScreen(
            state = state,
            onOpenTask = ProfileCallback1(onAction = onAction, navController = navController),
            onBack = ProfileCallback2(navController = navController),
            onOpenProfileEditor = ProfileCallback3(navController = navController),
            onOpenFavorites = ProfileCallback4(navController = navController),
            onOpenSkillAuth = ProfileCallback5(onAction = onAction, navController = navController),
            onOpenWallet = ProfileCallback6(navController = navController),
            onClaimDailyCheckIn = onClaimDailyCheckIn,
            onRefreshProfileHub = onRefreshProfileHub,
            onWithdrawReward = ProfileCallback9(onAction = onAction, navController = navController),
            onLogout = ProfileCallback10(onAction = onAction, navController = navController),
            onRequestWechatBind = ProfileCallback11(onAction = onAction, navController = navController),
        )
    }
}

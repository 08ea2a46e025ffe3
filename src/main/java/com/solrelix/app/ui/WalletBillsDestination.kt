package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.WalletBillsScreen

/**
 * Gives the wallet bills screen the shared state, the action sink and the nav controller. The
 * back-stack entry is unused, so its warning is suppressed.
 */
internal class WalletBillsDestination(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        WalletBillsScreen(
            state = state,
            // Kept across recompositions until onAction changes
            onMonthSelected = remember(onAction) { walletBillsAction(onAction) },
            onBack = walletBillsBack(navController),
        )
    }
}

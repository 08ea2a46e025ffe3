package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.WalletBillsScreen

/**
 * Gives the wallet bills screen the shared state, the action sink and the nav controller. The
 * back-stack entry is unused.
 */
@Suppress("FunctionName")
internal fun WalletBillsContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    WalletBillsScreen(
        state = state,
        // Kept across recompositions until onAction changes
        onRefresh = remember(onAction) { LoadWalletTransactionsCallback(onAction) },
        onBack = PopBackCallback(navController),
    )
}

package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.WalletScreen

private class WalletDestination(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WalletScreen(
            state = state,
            onRefresh = remember(onAction) { { onAction(MainAction.RefreshWallet) } },
            onOpenBills = {
                onAction(MainAction.LoadWalletTransactions)
                navController.navigate("wallet_bills")
            },
            onRecharge = remember(onAction) { { amount -> onAction(MainAction.RechargeWallet(amount)) } },
            onWithdraw = remember(onAction) { { amount, method, target -> onAction(MainAction.WithdrawWallet(amount, method, target)) } },
            onBack = { navController.popBackStack() },
        )
    }
}

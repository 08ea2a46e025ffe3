package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.WalletScreen

/**
 * Returns the content lambda of the wallet route. The wallet, the withdraw rule and the withdraw
 * orders are reloaded each time the route enters composition, because WalletDetailAction only
 * navigates. Opening the bills loads the transactions before the bills route is pushed.
 */
@Suppress("FunctionName")
internal fun WalletDetailContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    LaunchedEffect(Unit) { onAction(MainAction.RefreshWallet) }
    WalletScreen(
        state = state,
        onRefresh = remember(onAction) { { onAction(MainAction.RefreshWallet) } },
        onOpenBills = {
            onAction(MainAction.LoadWalletTransactions)
            navController.navigate("wallet_bills")
        },
        onRecharge = remember(onAction) { { amount -> onAction(MainAction.RechargeWallet(amount)) } },
        onWithdraw = remember(onAction) { { amount, payeeAccount, payeeName -> onAction(MainAction.WithdrawWallet(amount, payeeAccount, payeeName)) } },
        onBack = { navController.popBackStack() },
    )
}

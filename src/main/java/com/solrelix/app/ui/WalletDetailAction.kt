/*
 * Returns a handler that only navigates to the "wallet_detail" route.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal fun WalletDetailAction(navController: NavHostController): () -> Unit = {
    navController.navigate("wallet_detail")
}

/*
 * Each call sends one LoadWalletTransactions action to the supplied handler.
 */
package com.solrelix.app.ui

internal class LoadWalletTransactionsCallback(
    private val onAction: (MainAction) -> Unit,
) : () -> Unit {
    override fun invoke() = onAction(MainAction.LoadWalletTransactions)
}

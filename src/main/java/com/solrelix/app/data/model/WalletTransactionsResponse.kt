/*
 * Wraps a list of wallet transactions with a total count; both are required when decoding.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WalletTransactionsResponse(
    val list: List<WalletTransactionData>,
    val total: Int
)

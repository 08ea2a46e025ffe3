/*
 * Describes one wallet transaction decoded from JSON, with SerialName mapping the snake_case keys
 * to camelCase properties.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * bizId and remark default to null, so JSON that omits them still decodes; every other field must
 * be present.
 */
@Serializable
data class WalletTransactionData(
    @SerialName("transaction_id") val transactionId: Int,
    @SerialName("transaction_type") val transactionType: String,
    @SerialName("biz_id") val bizId: Int? = null,
    @SerialName("change_amount") val changeAmount: Double,
    @SerialName("balance_after") val balanceAfter: Double,
    val remark: String? = null,
    @SerialName("created_at") val createdAt: String
)

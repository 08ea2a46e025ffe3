/*
 * Holds the decoded reply to a withdrawal submission: order id, status text, fee amount and actual
 * amount, with every key required.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WithdrawSubmitData(
    @SerialName("withdraw_order_id") val withdrawOrderId: Int,
    val status: String,
    @SerialName("fee_amount") val feeAmount: Double,
    @SerialName("actual_amount") val actualAmount: Double
)
